/*
 * Builds a pending-award dialog for the bid bill named by the "bidBillId" custom parameter and
 * writes the user's award choices back to that bill. bindData loads the bill, caches each
 * supplier's first quote for each material row in the page cache under "supplierId-materialRowId",
 * fills the award combo with the quoting suppliers, and creates one grid row per material.
 * propertyChanged reads that cache to show a price when an award supplier is picked. confirmBid
 * reloads the bill, and setSouBidInfo writes winners, prices, amounts and supplier statuses from
 * the same cache before updateBidInfo saves in a new transaction. The value "1" means no award
 * throughout.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.entity.QuoteWinInfo;
import kd.scm.sou.common.helper.OperateExecuteHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 录入报价的确认投标。
 *
 */
@SdkDeprecated
public class SouBidEntryConfirmPlugin extends SouBidConfirmPlugin {

	@Override
	public void registerListener(EventObject e) {
		// 不注册父类的监听。
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Binding runs as soon as the dialog's data is created, so the grid and combo are ready
		// before any user edit.
		bindData();
	}

	@Override
	public void bindData() {
		// Returns null when the form was opened without a bidBillId parameter, and then nothing is
		// bound.
		DynamicObject bidInfo = getSouBidBillInfo();
		if (bidInfo == null) {
			return;

		}
		// 供应商集合
		Set<Long> supplierSet = new HashSet<>();
		IPageCache pageCache = this.getView().getPageCache();
		String quotationtrend = bidInfo.getString("quotationtrend");

		// The callback adds every quoting supplier to supplierSet, which createComBoValue reads
		// afterwards, and fills the page cache that propertyChanged and setSouBidInfo rely on; the
		// returned map is looked up by material entry id in createAwardRowInfo.
		Map<String, QuoteWinInfo> resultMap = SouBidBillUtil.getSupQuoWinMapByAdoptType(
				bidInfo.getDynamicObjectCollection("entryentity2"), "materialrowid", supplierSet, quotationtrend,
				new Function<DynamicObject, IPageCache>() {
					// 缓存
					Map<String, String> cacheMap = new HashMap<>();

					@Override
					public IPageCache apply(DynamicObject info) {
						String supplierId = info.getString("quotesupplier_id");
						supplierSet.add(info.getLong("quotesupplier_id"));
						String materialRowId = info.getString("materialrowid");
						// For supplier 1001 on material row 2002 the key is "1001-2002", the same
						// shape propertyChanged and setSouBidInfo build.
						String key = supplierId + '-' + materialRowId;
						String quote = cacheMap.get(key);
						BigDecimal quotePrice = info.getBigDecimal("quoteprice");
						BigDecimal quoteTaxPrice = info.getBigDecimal("quotetaxprice");
						// Prices 10.5 and 11.865 give "10.5-11.865"; a null price is stored as
						// "0".
						String value = (quotePrice == null ? "0" : quotePrice.toString()) + '-'
								+ (quoteTaxPrice == null ? "0" : quoteTaxPrice.toString());
						if (StringUtils.isBlank(quote)) {
							cacheMap.put(key, value);
							// Also written to the page cache because cacheMap lives only inside
							// this callback.
							pageCache.put(key, value);
						}
						return pageCache;
					}
				});
		// 绑定下拉
		createComBoValue(bidInfo.getDynamicObjectCollection("entryentity1"), supplierSet);
		// 绑定物料信息
		DynamicObjectCollection materialEntry = bidInfo.getDynamicObjectCollection("entryentity");

		// 绑定项目信息。
		setProjectInfo(bidInfo);

		// 绑定表体信息
		createAwardRowInfo(materialEntry, resultMap, bidInfo.getDynamicObject("curr"));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			int rowIndex = changeData.getRowIndex();
			// A null or unchanged value ends the whole change set, not just the current row.
			if (newValue == null) {
				return;
			}
			if (newValue.equals(oldValue)) {
				return;
			}

			switch (name) {
			case "awardobj":
				// Picking supplier 1001 on a row whose materialrowid is 2002 reads the cached
				// "1001-2002"; choosing "1" normally finds no entry, so the price is cleared.
				String value = this.getPageCache().get(newValue + "-" + getModel().getValue("materialrowid", rowIndex));
				if (StringUtils.isBlank(value)) {
					getModel().setValue("quoprice", "", rowIndex);
					break;
				}
				String[] split = value.split("-");
				// Only a two-part value is used, and the second part, the tax-inclusive price, is
				// shown; anything else clears the field.
				if (split.length == 2) {
					BigDecimal quoTaxPrice = converToBigDecimal(split[1]);
					getModel().setValue("quoprice", quoTaxPrice, rowIndex);
				} else {
					getModel().setValue("quoprice", "", rowIndex);
				}
			default:
				break;
			}
		}
	}

	private BigDecimal converToBigDecimal(String value) {
		// A null string becomes zero; text that is not a number makes BigDecimal throw
		// NumberFormatException.
		return value == null ? BigDecimal.ZERO : new BigDecimal(value);
	}

	/**
	 * 绑定项目信息。
	 *
	 * @param bidInfo 招标单信息
	 */
	private void setProjectInfo(DynamicObject bidInfo) {
		// 拟定标标题
		this.getModel().setValue("bidtitle", bidInfo.getString("name"));
		// 决策日期
		this.getModel().setValue("auditdate", TimeServiceHelper.now());
	}

	/**
	 * 创建表格内容。生成拟定标信息。
	 *
	 * @param materialEntry 物料Entry
	 * @param resultMap     结果集
	 * @param curr          币别
	 */
	private void createAwardRowInfo(DynamicObjectCollection materialEntry, Map<String, QuoteWinInfo> resultMap,
			DynamicObject curr) {
		// Values are collected per row index and all rows are created in one batch below.
		TableValueSetter vs = new TableValueSetter();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Existing rows are removed first, so binding again replaces the grid instead of appending
		// to it.
		model.deleteEntryData("entryentity");
		BigDecimal qty = null;
		for (int i = 0; i < materialEntry.size(); i++) {
			QuoteWinInfo info = resultMap.get(materialEntry.get(i).getString("id"));
			// A material with no winning quote defaults to "1" (no award) and a zero quoted price.
			vs.set("awardobj", (info == null ? "1" : info.getSupplierId()), i);
			DynamicObject row = materialEntry.get(i);
			vs.set("material_id", row.getLong("material_id"), i);
			// The bill entry's primary key is kept so confirmBid can map each dialog row back to
			// its bill entry by id.
			vs.set("materialrowid", row.getPkValue(), i);
			String nameText = row.getString("materialnametext");
			// Falls back to the material's localized name when the row has no free-text name.
			if (StringUtils.isBlank(nameText)) {
				vs.set("materialnametext", row.getLocaleString("material.name").getLocaleValue(), i);
			} else {
				vs.set("materialnametext", nameText, i);
			}
			vs.set("unit_id", row.get("unit_id"), i);
			qty = row.getBigDecimal("qty");
			vs.set("qty", qty, i);
			vs.set("currency_id", curr.getPkValue(), i);
			vs.set("price", row.getBigDecimal("price"), i);
			vs.set("quoprice", (info == null ? BigDecimal.ZERO : info.getWinTaxPrice()), i);
		}
		// Rows are created between beginInit and endInit, and the grid is then refreshed
		// explicitly.
		model.beginInit();
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * 需要重新创建下拉数据（用供应商名称）。
	 *
	 * @param quoSupplier 报价供应商
	 * @param supplierSet 存在报价供应商ID的集合。
	 */
	private void createComBoValue(DynamicObjectCollection quoSupplier, Set<Long> supplierSet) {
		ComboEdit awardComboEdit = (ComboEdit) this.getView().getControl("awardobj");
		List<ComboItem> comboItemList = new ArrayList<>();
		// The no-award item with value "1" is always first, ahead of any supplier.
		comboItemList.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("不授标", "SouBidConfirmPlugin_2", "scm-sou-formplugin", new Object[0])),
				"1"));
		quoSupplier.forEach(info -> {
			long entrySupplierId = info.getLong("entrysupplier_id");
			// A supplier is offered only if it has at least one quote row.
			if (supplierSet.contains(entrySupplierId)) {
				String supplierId = info.getString("entrysupplier_id");
				// The entry's supplier object must not be null here, or this call fails.
				String supplierName = info.getDynamicObject("entrysupplier").getString("name");
				ComboItem comboItem = new ComboItem(new LocaleString(supplierName), supplierId);
				comboItemList.add(comboItem);
			}
		});
		awardComboEdit.setComboItems(comboItemList);
	}

	/**
	 * 获取招标单信息。
	 *
	 * @return 招标单信息
	 */
	public DynamicObject getSouBidBillInfo() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object bidBillIdObj = param.get("bidBillId");
		if (bidBillIdObj != null) {
			// The parameter is parsed from its text form; a non-numeric value throws
			// NumberFormatException.
			long bidBillIdLong = Long.parseLong(bidBillIdObj.toString());
			// Only these fields are loaded; bindData reads name, curr, quotationtrend and the
			// three entry collections from them.
			String selects = "id,billno,name,bidstatus,billstatus,curr,bidamount,bidprofit,sumtaxamount,decidedate,entryentity.material,"
					+ "entryentity.entryid,entryentity.qty,entryentity.price,entryentity.taxprice,entryentity.unit,entryentity.winsupplier,entryentity.winprice,entryentity.wintaxprice,"
					+ "entryentity.winamount,entryentity.winoption,entryentity2.quotematerial,entryentity2.quotesupplier,entryentity2.quotedate,entryentity2.materialrowid,"
					+ "entryentity2.quoteprice,entryentity2.quotetaxprice,entryentity2.quoteamount,entryentity1.supamount,entryentity1.entrysupplier,entryentity.materialnametext,quotationtrend";
			return BusinessDataServiceHelper.loadSingle("sou_bidbillcfm", selects,
					new QFilter[] { new QFilter("id", "=", Long.valueOf(bidBillIdLong)) });
		}
		return null;
	}

	/**
	 * 确定投标
	 */
	@Override
	public void confirmBid() {
		IFormView view = this.getView();
		// Passing true fetches the data entity including its entry rows.
		DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object bidBillIdObj = param.get("bidBillId");
		// The bill is loaded again in full, separate from the partial load used for binding, and
		// this copy is the one updated and saved.
		DynamicObject souBidInfo = BusinessDataServiceHelper.loadSingle(bidBillIdObj, "sou_bidbillcfm");
		boolean flag = false;
		// Maps each materialrowid to "awardobj-awardoption", for example "1001-A"; only the first
		// row for a material is kept.
		Map<String, String> materialMap = new HashMap<>(entryentity.size());
		for (DynamicObject info : entryentity) {
			// At least one row must award a real supplier; if all rows hold "1", a message is
			// shown and nothing is saved.
			if (!StringUtils.equals(info.getString("awardobj"), "1")) {
				flag = true;
			}
			String award = materialMap.get(info.getString("materialrowid"));
			if (award == null) {
				materialMap.put(info.getString("materialrowid"),
						info.getString("awardobj") + '-' + info.getString("awardoption"));
			}
		}
		if (!flag) {
			view.showMessage(ResManager.loadKDString("请选择一个供应商。", "SouBidConfirmPlugin_0", "scm-sou-formplugin",
					new Object[0]));
			return;
		}

		// 设置拟中标信息。
		setSouBidInfo(souBidInfo, materialMap);

		// 返回数据。
		Map<String, Object> returnData = new HashMap<>();
		returnData.put("isConfirmed", true);
		// The parent gets isConfirmed only after the save succeeds, because an exception from the
		// save propagates before this point.
		view.returnDataToParent(returnData);
		view.close();
	}

	/**
	 * 设置拟中标信息。
	 *
	 * @param souBidInfo  招标单信息
	 * @param materialMap 拟定标信息
	 */
	private void setSouBidInfo(DynamicObject souBidInfo, Map<String, String> materialMap) {
		DynamicObjectCollection materialEntry = souBidInfo.getDynamicObjectCollection("entryentity");

		// 中标总金额
		BigDecimal total = BigDecimal.ZERO;
		// 得到缺省缓存。
		IPageCache pageCache = getPageCache();
		Set<String> winSupplierSet = new HashSet<>(1024);
		for (DynamicObject info : materialEntry) {
			// Dialog rows store the bill entry id as materialrowid, so this lookup matches them
			// one to one.
			String awardobj = materialMap.get(info.getString("id"));
			if (awardobj != null) {
				String[] split1 = awardobj.split("-");
				// Rows marked "1" are left unchanged on the bill.
				if (StringUtils.equals(split1[0], "1")) {
					continue;
				}
				// 供应商
				info.set("winsupplier_id", split1[0]);
				winSupplierSet.add(split1[0]);
				// Uses the same "supplierId-entryId" key that bindData cached; if nothing is
				// cached, the winner is set but prices and amount are not.
				String quoteInfo = pageCache.get(split1[0] + '-' + info.getString("id"));
				if (StringUtils.isBlank(quoteInfo)) {
					continue;
				}
				String[] split = quoteInfo.split("-");
				if (split.length == 2) {
					info.set("winprice", converToBigDecimal(split[0]));
					BigDecimal taxprice = converToBigDecimal(split[1]);
					// 中标价
					info.set("wintaxprice", taxprice);
					// The amount uses the tax-inclusive price: qty 100 at 11.865 gives 1186.500,
					// which is also added to the total.
					BigDecimal taxAmount = info.getBigDecimal("qty").multiply(taxprice);
					info.set("winamount", taxAmount);

					// "1001-A" sets option A, but "1001-" splits into one part because the
					// trailing empty string is dropped, so no option is written.
					if (split1.length == 2) {
						info.set("winoption", split1[1]);
					}
					// 中标金额
					total = total.add(taxAmount);
				}
			}
		}
		DynamicObjectCollection supQuoEntrys = souBidInfo.getDynamicObjectCollection("entryentity1");
		// The per-supplier win flag is written only if the entry type defines supentrywinstatus.
		boolean hasSupEntryWinStatus = supQuoEntrys.getDynamicObjectType().getProperties().containsKey("supentrywinstatus");
		Set<String> quoSupIdSet = getQuoSupIdSet();
		for (DynamicObject supQuoEntry : supQuoEntrys) {
			DynamicObject quoSup = supQuoEntry.getDynamicObject("entrysupplier");
			if (null == quoSup) {
				continue;
			}
			String quoSupId = quoSup.getPkValue().toString();
			// Winners get status WINTHEBID and flag "B"; suppliers in the quoted set that did not
			// win get FAILTHEBID and "C"; all others keep their current status.
			if (winSupplierSet.contains(quoSupId)) {
				supQuoEntry.set("supentrystatus", SupBidStatusEnum.WINTHEBID.getVal());
				extracted(supQuoEntry, hasSupEntryWinStatus, "B");
			}
			else if (quoSupIdSet.contains(quoSupId)) {
				supQuoEntry.set("supentrystatus", SupBidStatusEnum.FAILTHEBID.getVal());
				extracted(supQuoEntry, hasSupEntryWinStatus, "C");
			}

		}

		// 设置属性信息
		souBidInfo.set("bidamount", total);
		boolean max = false;
		String quotationtrend = souBidInfo.getString("quotationtrend");
		// With sumtaxamount 1000 and total 900, profit is 100 unless quotationtrend is "3", in
		// which case it is total minus sumtaxamount, that is -100.
		if ("3".equals(quotationtrend)) {
			max = true;
		}
		if (max) {
			souBidInfo.set("bidprofit", total.subtract(souBidInfo.getBigDecimal("sumtaxamount")));
		} else {
			souBidInfo.set("bidprofit", souBidInfo.getBigDecimal("sumtaxamount").subtract(total));
		}
		souBidInfo.set("decidedate", TimeServiceHelper.now());
		souBidInfo.set("bidstatus", BidStatusEnum.CONFIRMED.getVal());
		souBidInfo.set("decider", RequestContext.get().getUserId());

		// Every field set above is saved together in the transaction opened by updateBidInfo.
		updateBidInfo(souBidInfo);
	}

	/**
	 * Writes the status letter only when the property exists, so bills whose entry type lacks the
	 * field are not touched.
	 */
	private void extracted(DynamicObject supQuoEntry, boolean hasSupEntryWinStatus, String supentrywinstatus) {
		if (hasSupEntryWinStatus) {
			supQuoEntry.set("supentrywinstatus", supentrywinstatus);
		}
	}

	/**
	 * 修改拟定标信息。
	 *
	 * @param souBidInfo 招标单信息
	 */
	private void updateBidInfo(DynamicObject souBidInfo) {
		// A new, independent transaction wraps the update and the follow-up work; any exception
		// marks it for rollback and is rethrown, so both are undone.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				SaveServiceHelper.update(souBidInfo);
				// 特定平台下触发招标单后台保存，否则更新物料分录的状态
				if (PlatFormEnvironmentHelper.isXKGalaxyPlatForm()) {
					DynamicObject bidBill = BusinessDataServiceHelper.loadSingle(souBidInfo.getPkValue(),
							"sou_bidbill");
					OperateExecuteHelper.triggerSaveBackendIgnoreRights("sou_bidbill",
							new DynamicObject[] { bidBill });
				} else {
					DynamicObjectCollection entryentity = souBidInfo.getDynamicObjectCollection("entryentity");
					SouCommonUtil.updatePmStatus(entryentity);
				}
			}
			catch (Exception ex) {
				txHandle.markRollback();
				throw ex;
			}
		}
	}

}
