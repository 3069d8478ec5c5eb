/*
 * Drives the edit form of a sourcing compare bill, which holds a material entry with one awarded
 * quote line per row and a quote entry that summarises the suppliers. afterBindData sets toolbar
 * visibility, then fills the page cache and the per-supplier price columns. Two kinds of cache key
 * are filled: supplier id to quote bill number, and source entry id to a JSON list of supplier
 * ids. Later supplier edits read the first kind to find the new supplier's quote, and the supplier
 * F7 reads the second to limit its choices. Toolbar and operation events check potential
 * suppliers, repeated IPs and ended inquiries before they run adoption, turn and push-to-order
 * flows. Those flows pass state through further page-cache keys and dialog callbacks.
 */
package kd.scm.sou.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.PriceProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.helper.platform.PlatFormEnvironmentHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchangeCurrUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouCompareBillUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.entity.SouEntryValidateInfo;
import kd.scm.sou.common.entity.SouInquiryValidateInfo;
import kd.scm.sou.common.helper.CompareInfoHelper;
import kd.scm.sou.common.helper.IPRepeatHelper;
import kd.scm.sou.common.helper.InquiryInfoHelper;
import kd.scm.sou.common.helper.SouInquiryValidateInfoHelper;
import kd.scm.sou.formplugin.SouCompareAssistantBatchPlugin;
import kd.scm.sou.formplugin.ext.AdoptionHelper;
import kd.scm.sou.formplugin.ext.AdoptionModel;
import kd.scm.sou.formplugin.ext.imp.DefaultSouComparePushNoticeVerify;
import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.sou.service.ISouToCompareValidateService;
import kd.scm.sou.service.SouCompareToERPOrderService;
import kd.scm.sou.servicehelper.ServiceFactory;
import kd.scm.soucore.entity.SouEntryPairInfo;
import kd.scm.soucore.entity.SubjectMatterPriceInfo;
import kd.scm.soucore.helper.LadderPriceHelper;
import kd.scm.soucore.helper.SubjectMatterCalculateHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scm.sou.extpoint.ISouComparePushNoticeVerify;

/**
 * Registered in registerListener as the F7 listener of the supplier field, as the hyperlink
 * listener of both entry grids and as the row-click listener of the quote grid.
 */
@SdkDeprecated
public class SouCompareBillEdit extends SouCoreBillEditPlugin implements BeforeF7SelectListener, HyperLinkClickListener,
		RowClickEventListener {
	/**
	 * Shared logger, used for source entry ids that fail to parse, JSON read failures and the
	 * start and end of the supplier-column fill.
	 */
	private static final Log log = LogFactory.getLog(SouCompareBillEdit.class);
	/**
	 * Callback id of the submit confirmation. confirmCallBack matches the same text to rerun the
	 * submit operation after the user agrees.
	 */
	private static final String CONFIRMCALLBACK = "CONFIRMCALLBACK";
	/**
	 * Action id used when the conversion rule list closes. closedCallBack routes this id to
	 * doBOTPListAction.
	 */
	private static final String ACTION_BOTPLIST = "botpList";

	public void initialize() {
		super.initialize();
		// Written in initialize, so the switch is in the page cache before any data is bound or
		// any field is edited on this page.
		this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
	}

	/**
	 * Selecting rows in the quote grid selects every material row whose supplier matches one of
	 * them. For example, picking the summary row of supplier 7 selects material rows 0 and 3 if
	 * both carry supplier 7.
	 */
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		EntryGrid entryGrid = (EntryGrid)evt.getSource();
		if ("quoentry".equals(entryGrid.getEntryKey())) {
			int[] selectRows = entryGrid.getSelectRows();
			// With nothing selected, the material grid is left as it is.
			if (selectRows.length == 0) {
				return;
			}

			Set<Long> supplierIds = this.selectQuoEntrySupplierIds(selectRows);
			this.selectMaterialEntryBySupplierIds(supplierIds);
		}

	}

	private void selectMaterialEntryBySupplierIds(Set<Long> supplierIds) {
		// Scans every material row, so all rows of a matching supplier are selected, not just the
		// first.
		DynamicObjectCollection materialentrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
		List<Integer> materialentryIndexs = new ArrayList();

		for(int i = 0; i < materialentrys.size(); ++i) {
			DynamicObject materialentry = materialentrys.get(i);
			Long supplierId = materialentry.getLong("supplier.id");
			if (supplierIds.contains(supplierId)) {
				materialentryIndexs.add(i);
			}
		}

		int[] materialentryIndexArray = new int[materialentryIndexs.size()];

		for(int i = 0; i < materialentryIndexs.size(); ++i) {
			materialentryIndexArray[i] = materialentryIndexs.get(i);
		}

		EntryGrid control = (EntryGrid)this.getView().getControl("materialentry");
		// With matches, the rows are selected and the first matched index becomes the focused row.
		// With no match, the grid is only refreshed and no selection call is made.
		if (materialentryIndexArray.length > 0) {
			control.selectRows(materialentryIndexArray, materialentryIndexArray[0]);
		} else {
			this.getView().updateView("materialentry");
		}

	}

	/**
	 * Turns selected quote-grid indexes into supplier ids. Indexes at or past the entry size are
	 * skipped, and duplicate suppliers collapse in the set.
	 */
	private Set<Long> selectQuoEntrySupplierIds(int[] selectRows) {
		DynamicObjectCollection quoentryRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("quoentry");
		Set<Long> supplierIds = new HashSet(selectRows.length);

		for(int selectRow : selectRows) {
			if (selectRow < quoentryRows.size()) {
				DynamicObject quoentryRow = quoentryRows.get(selectRow);
				Long supplierId = quoentryRow.getLong("entrysupplier.id");
				supplierIds.add(supplierId);
			}
		}

		return supplierIds;
	}

	/**
	 * Handles three fields. A change to "taxamount" rebuilds the quote summary. A supplier change
	 * reloads that row's quote data from the new supplier's quote. A qty change recomputes the
	 * base-unit quantity. The "taxamount" check is separate, so it runs in addition to the
	 * supplier/qty branch.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		if ("taxamount".equals(fieldKey)) {
			this.setQuoEntry();
		}

		if ("supplier".equals(fieldKey)) {
			MultCurrencyCalImpl currCal = new MultCurrencyCalImpl();
			ChangeData[] changedData = e.getChangeSet();
			// Only the first entry of the change set is handled, so a batch change to several rows
			// refreshes just one of them.
			int rowIndex = changedData[0].getRowIndex();
			DynamicObject newValue = (DynamicObject)changedData[0].getNewValue();
			DynamicObject oldValue = (DynamicObject)changedData[0].getOldValue();
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
			// Moves the grid's current row to the edited row when the two differ, before the row
			// is rewritten below.
			if (rowIndex >= 0 && currentRowIndex != rowIndex) {
				EntryGrid grid = (EntryGrid)this.getControl("materialentry");
				grid.selectRows(rowIndex, true);
			}

			// Acts only when a supplier was chosen and its primary key differs from the old one.
			// Clearing the field or picking the same supplier again changes nothing.
			if (newValue != null && (oldValue == null || !StringUtils.equals(oldValue.getPkValue().toString(), newValue.getPkValue().toString()))) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
				DynamicObject material = rowEntity.getDynamicObject("material");
				String srcentry = rowEntity.getString("srcentryid");
				Long srcentryId = null;
				try {
					// A blank or non-numeric srcentryid throws NumberFormatException. The error is
					// logged and srcentryId stays null, which skips the reload below.
					srcentryId = Long.valueOf(srcentry);
				} catch (NumberFormatException e1) {
					log.error("SouCompareBillEdit NumberFormatException : " + e1);
				}

				// The key is the supplier id and the value is the quote bill number put there by
				// cacheQuoBillNo. A supplier with no quote-entry row has no cached number, so the
				// row keeps its old data.
				String quoBillNo = this.getPageCache().get(newValue.getString("id"));
				Long org = this.getModel().getDataEntity().getLong("org_id");
				if (StringUtils.isNotBlank(quoBillNo) && srcentryId != null) {
					// Finds the quote line this row currently points to, provided its tax price is
					// positive. That line's own srcentryid ties the new supplier's quote to the
					// same sourced line. If no such line exists, an empty string is passed and
					// getQuoInfoCol drops that filter.
					QFilter qFilter = new QFilter("materialentry.id", "=", srcentryId);
					qFilter.and("materialentry.taxprice", ">", BigDecimal.ZERO);
					DynamicObjectCollection quoRows = QueryServiceHelper.query("sou_quote", "materialentry.srcentryid srcentryid", new QFilter[]{qFilter});
					String quoSrcEntryId = "";
					if (!quoRows.isEmpty()) {
						quoSrcEntryId = quoRows.get(0).getString("srcentryid");
					}

					Map<String, DynamicObject> map = new HashMap();
					// The query also joins ladder lines, so it can return several rows for one
					// quote entry. Every header value below is read from row 0.
					DynamicObjectCollection result = this.getQuoInfoCol(quoBillNo, newValue.getString("id"), null, quoSrcEntryId);
					if (null != result && !result.isEmpty()) {
						// The setValue calls up to endInit run in init mode, so they do not raise
						// propertyChanged again while the row is rebuilt.
						this.getModel().beginInit();
						this.getModel().setValue("quotecurr", result.get(0).get("materialentry.quotecurr.id"), rowIndex);
						this.getModel().setValue("srcbillid", result.get(0).get("id"), rowIndex);
						this.getModel().setValue("srcentryid", result.get(0).get("materialentry.id"), rowIndex);
						this.getModel().setValue("entrydelidat", result.get(0).get("materialentry.delidate"), rowIndex);
						this.getModel().setValue("entrydeliaddr", result.get(0).get("materialentry.deliaddr"), rowIndex);
						DynamicObject materialentry = this.getModel().getEntryRowEntity("materialentry", rowIndex);
						// The entry id and the new supplier are also written straight onto the row
						// object. The key built next joins the two as "<quote entry id>#<supplier
						// id>", for example "1001#77", and the ladder helper is given that key
						// map.
						materialentry.set("srcentryid", result.get(0).get("materialentry.id"));
						materialentry.set("supplier", newValue);
						map.put(result.get(0).get("materialentry.id") + "#" + newValue.getPkValue().toString(), materialentry);
						DynamicObjectCollection dynamicObjectCollection = materialentry.getDynamicObjectCollection("laddersubentry");
						// The old supplier's ladder lines are cleared first. Whatever the helper
						// adds afterwards decides maintainladder: "1" if it added any line, "0" if
						// the collection is still empty.
						dynamicObjectCollection.clear();
						LadderPriceHelper.setCompareLadderPrice(result, map);
						if (dynamicObjectCollection.isEmpty()) {
							materialentry.set("maintainladder", "0");
						} else {
							materialentry.set("maintainladder", "1");
						}

						// Prices are recomputed from the new quote, including any ladder match,
						// and then the quote summary is rebuilt, still in init mode.
						this.changeEntryQuoteInfo(currCal, result, rowIndex);
						this.setQuoEntry();
						this.getModel().endInit();
					} else {
						// No usable quote line exists, so the old supplier is put back. This
						// setValue runs outside init mode and re-enters propertyChanged. With a
						// null old supplier the null check ends it; otherwise the lookup runs
						// again for the restored supplier.
						this.getModel().setValue("supplier", oldValue, rowIndex);
						return;
					}

					// Called only after a successful reload. It refreshes the last winning price
					// for this material and the new supplier, then redraws just this row.
					this.changeLastPriceInfo(rowIndex, newValue.getLong("id"), rowEntity, material, org);
					this.getView().updateView("materialentry", rowIndex);
				}
			}
		} else if ("qty".equals(fieldKey)) {
			ChangeData[] changedData = e.getChangeSet();
			// The row's unit and the new quantity are handed on. The row's current unit is the
			// source unit of the conversion.
			int rowIndex = changedData[0].getRowIndex();
			Object value = changedData[0].getNewValue();
			Long unitId = (Long)this.getModel().getValue("unit_id", rowIndex);
			this.processBaseQty(unitId, (BigDecimal)value, rowIndex);
		}

	}

	/**
	 * Fills the row's last winning price from the newest compare bill of the same org, material
	 * and supplier. That bill must have status "C", a positive exchange rate and a non-disposable
	 * material, and its bill date must lie between 24 months before now and now. If nothing
	 * matches, the row's earlier values are kept.
	 */
	private void changeLastPriceInfo(int rowIndex, Long newValue, DynamicObject rowEntity, DynamicObject material, Long org) {
		if (material == null) {
			// Without a material, the price is set to zero and the bill id to a single space.
			this.getModel().setValue("lastwinprice", BigDecimal.ZERO, rowIndex);
			this.getModel().setValue("lastwinbillid", " ", rowIndex);
		} else {
			long materialId = material.getLong("id");
			QFilter filter = new QFilter("org", "=", org);
			filter.and(new QFilter("materialentry.material.id", "=", materialId));
			filter.and(new QFilter("materialentry.supplier.id", "=", newValue));
			filter.and("materialentry.exrate", ">", 0);
			filter.and("billstatus", "=", "C");
			filter.and("materialentry.material.isdisposable", "=", Boolean.FALSE);
			Date date = TimeServiceHelper.now();
			filter.and("billdate", "<=", date);
			filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, 24));
			// Results are sorted by bill date descending, then by tax price ascending. A newer
			// bill at 15 therefore beats an older one at 12, and on the same date the lower price
			// comes first. Row 0 is taken.
			DynamicObjectCollection comparebills = QueryServiceHelper.query("sou_compare", "id,org,billdate, materialentry.taxprice taxprice, materialentry.supplier supplier, materialentry.quotecurr quotecurr, materialentry.material material", filter.toArray(), "billdate desc, materialentry.taxprice");
			if (comparebills != null && !comparebills.isEmpty()) {
				Map<Long, BigDecimal> cacheRateMap = new HashMap();
				long quotecurr = rowEntity.getLong("quotecurr_id");
				DynamicObject comparebill = comparebills.get(0);
				long lastcurr = comparebill.getLong("quotecurr");
				BigDecimal lastPrice = comparebill.getBigDecimal("taxprice");
				// The old tax price is converted from that bill's quote currency into this row's
				// quote currency, using the header exchange type. The rate cache is new on each
				// call.
				lastPrice = ExchangeCurrUtil.exchangeTaxprice(lastcurr, quotecurr, this.getModel().getDataEntity().getLong("exchtype_id"), lastPrice, cacheRateMap);
				this.getModel().setValue("lastwinprice", lastPrice, rowIndex);
				this.getModel().setValue("lastwinbillid", comparebill.getString("id"), rowIndex);
			}
		}

	}

	/**
	 * Converts qty from the row unit to the material's base unit. It runs only when the material
	 * entry defines both basicunit and basicqty; otherwise basicqty is not touched.
	 */
	private void processBaseQty(Long srcUnitId, BigDecimal qty, int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");
		DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
		if (properties.containsKey("basicunit") && properties.containsKey("basicqty")) {
			Long materialId = (Long)model.getValue("material_id", rowIndex);
			Long baseId = (Long)model.getValue("basicunit_id", rowIndex);
			BigDecimal desmuCount = BaseDataServiceHelper.getDesmuCount(materialId, srcUnitId, qty, baseId);
			this.getModel().setValue("basicqty", desmuCount, rowIndex);
		}

	}

	/**
	 * Copies rate, tax rate and prices from the first quote row into material row rowIndex. It
	 * then lets the currency calculator derive the dependent amounts and sets the two unit prices
	 * in header currency. A null or empty result changes nothing.
	 */
	protected void changeEntryQuoteInfo(MultCurrencyCalImpl currCal, DynamicObjectCollection result, int rowIndex) {
		if (result != null && !result.isEmpty()) {
			DynamicObject materialentry = this.getModel().getEntryRowEntity("materialentry", rowIndex);
			DynamicObject info = result.get(0);
			// The tax type comes from the header and the quantity from the target row. The price
			// scale is the quote currency's price precision.
			SubjectMatterPriceInfo priceInfo = SubjectMatterPriceInfo.builder().price(info.getBigDecimal("materialentry.price")).taxPrice(info.getBigDecimal("materialentry.taxprice")).taxType((String)this.getModel().getValue("taxtype")).taxRate(info.getBigDecimal("materialentry.taxrate")).qty((BigDecimal)this.getModel().getValue("qty", rowIndex)).priceScale(info.getInt("materialentry.quotecurr.priceprecision")).build();
			Object exRate = info.get("materialentry.exrate");
			Object entryquotation = info.get("materialentry.entryquotation");
			this.getModel().setValue("exrate", exRate, rowIndex);
			// A tax rate id of 0 from the query is stored as null rather than as 0.
			this.getModel().setValue("taxrateid", info.getLong("materialentry.taxrateid.id") == 0L ? null : info.getLong("materialentry.taxrateid.id"), rowIndex);
			this.getModel().setValue("taxrate", priceInfo.getTaxRate(), rowIndex);
			DynamicObjectCollection ladderinfos = materialentry.getDynamicObjectCollection("laddersubentry");
			// When the row has ladder lines, the ladder price matched to the row quantity replaces
			// both price and tax price. calculatePrice then recomputes the pair according to the
			// tax type.
			if (!ladderinfos.isEmpty()) {
				BigDecimal matchPrice = LadderPriceHelper.matchPrice(ladderinfos, priceInfo.getTaxType(), priceInfo.getQty());
				priceInfo.setPrice(matchPrice);
				priceInfo.setTaxPrice(matchPrice);
				SubjectMatterCalculateHelper.calculatePrice(priceInfo);
			}

			this.getModel().setValue("price", priceInfo.getPrice(), rowIndex);
			this.getModel().setValue("taxprice", priceInfo.getTaxPrice(), rowIndex);
			Object currObj = this.getModel().getValue("curr");
			// For the two TAXS*_INTAX tax types the tax price drives the recalculation. For every
			// other tax type, including a null one, the price drives it.
			if (!TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(priceInfo.getTaxType()) && !TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(priceInfo.getTaxType())) {
				currCal.proChanged(this.getModel(), "materialentry", "price");
			} else {
				currCal.proChanged(this.getModel(), "materialentry", "taxprice");
			}

			// The header-currency prices are set only when the header currency, the price and the
			// tax type are all present. A null rate is treated as zero, which sends the
			// calculation to the multiply branch.
			if (null != currObj && priceInfo.getPrice() != null && priceInfo.getTaxType() != null) {
				DynamicObject curr = (DynamicObject)currObj;
				BigDecimal exRate1 = exRate == null ? BigDecimal.ZERO : (BigDecimal)exRate;
				int scaleNumCurr = curr.getInt("priceprecision");
				// This converts into the header currency at its price precision. With price 100,
				// rate 0.5 and scale 2, entryquotation "1" and a non-zero rate give 100 / 0.5 =
				// 200.00 and any other case gives 100 × 0.5 = 50.00.
				if (entryquotation != null && entryquotation.equals("1") && exRate1.signum() != 0) {
					this.getModel().setValue("excludeunittax", priceInfo.getPrice().divide(exRate1, scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
					this.getModel().setValue("includeunittax", priceInfo.getTaxPrice().divide(exRate1, scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
				} else {
					this.getModel().setValue("excludeunittax", priceInfo.getPrice().multiply(exRate1).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
					this.getModel().setValue("includeunittax", priceInfo.getTaxPrice().multiply(exRate1).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
				}
			}
		}

	}

	/**
	 * Builds the quote query for one bill number and supplier. It keeps entries with a positive
	 * tax price and the COMMON entry status, and adds a source-entry filter only when srcEntryId
	 * is non-blank. supplierId must be numeric, because Long.valueOf parses it.
	 */
	private DynamicObjectCollection getQuoInfoCol(String billNo, String supplierId, String materialId, String srcEntryId) {
		QFilter filter = (new QFilter("billno", "=", billNo)).and("supplier", "=", Long.valueOf(supplierId)).and("materialentry.taxprice", ">", BigDecimal.ZERO).and(new QFilter("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal()));
		if (StringUtils.isNotBlank(srcEntryId)) {
			filter.and("materialentry.srcentryid", "=", srcEntryId);
		}

		return QueryServiceHelper.query("quo_quote", "id,materialentry.quotecurr.id,materialentry.maintainladder maintainladder,materialentry.price,materialentry.taxprice,materialentry.amount,materialentry.taxrateid.id,materialentry.exrate,materialentry.tax,materialentry.taxamount,materialentry.quotecurr.priceprecision,materialentry.taxrate,materialentry.delidate,materialentry.deliaddr,materialentry.entryquotation,supplier,materialentry.id,materialentry.srcentryid srcentryid,materialentry.laddersubentry.ladderqtyfrom ladderqtyfrom,materialentry.laddersubentry.ladderqtyto ladderqtyto,materialentry.laddersubentry.ladderunit ladderunit,materialentry.laddersubentry.ladderprice ladderprice,materialentry.laddersubentry.laddertaxprice laddertaxprice,materialentry.laddersubentry.laddercurr laddercurr", new QFilter[]{filter});
	}

	/**
	 * Runs before each operation. Compare-tool asks for confirmation, both push operations run the
	 * extension checks, and the four downstream operations are stopped once the inquiry has ended.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
		switch(operateKey) {
			case "comparetool":
				// Compare-tool is not cancelled here. The user's answer arrives in confirmCallBack
				// under "comparetool", and a Yes there runs billToComapreTool.
				this.getView().showConfirm(ResManager.loadKDString("重新定标将关闭当前单据，是否继续？", "SouCompareBillEdit_17", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("comparetool"));
				break;
			case "push1":
			case "push2": {
				IDataModel model = this.getModel();
				Object inquiryNo = model.getValue("inquiryno");
				String billno = inquiryNo.toString();
				DefaultSouComparePushNoticeVerify plugin = new DefaultSouComparePushNoticeVerify();
				// The built-in verifier is the default, and any extensions registered under
				// SCM_SOU_COMPARE_PUSHNOTICE take part through the proxy.
				PluginProxy<ISouComparePushNoticeVerify> pluginProxy = PluginProxy.create(plugin, ISouComparePushNoticeVerify.class, "SCM_SOU_COMPARE_PUSHNOTICE", null);
				// the last extension's verification message wins
				List<String> messages = (List)pluginProxy.callReplaceIfPresent((verify) -> {
					return verify.validatePushNotice(billno);
				});
				String message;
				// An empty message list counts as passing. A non-empty last message is shown and
				// cancels the push.
				if (!messages.isEmpty()) {
					message = messages.get(messages.size() - 1);
				} else {
					message = "";
				}

				if (!message.isEmpty()) {
					this.getView().showMessage(message);
					e.setCancel(true);
				}
				break;
			}
			case "toeasorder":
			case "tocontract":
			case "updateappr":
			case "updateSupp":
				// The inquiry number is passed through String.valueOf, so a null value becomes the
				// text "null" before the lookup.
				if (this.isInquiryEnd(String.valueOf(this.getModel().getValue("inquiryno")))) {
					this.getView().showMessage(ResManager.loadKDString("该询价单已经终止，不允许生成下游单据。", "SouCompareBillEdit_6", "scm-sou-formplugin", new Object[0]));
					e.setCancel(true);
				}
				break;
			default:
				break;
		}

	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// The toolbar items that lead to downstream bills are blocked while any material row's
		// supplier has status number "QZGYS". The message is prefixed with the bill number and
		// lists those rows by seq.
		if (this.itemKeySetForQZGYS().contains(itemKey)) {
			List<Integer> indexOfQzgys = this.indexOfQzgys();
			if (!indexOfQzgys.isEmpty()) {
				this.getView().showErrorNotification("" + this.getModel().getValue("billno") + ":" + MessageFormat.format(ResManager.loadKDString("物料分录第{0}行供应商为潜在供应商，认证为正式供应商才能关联下游单据。", "SouCompareBillEdit_2", "scm-sou-formplugin", new Object[0]), CommonUtil.integerList2str(indexOfQzgys)));
				evt.setCancel(true);
				return;
			}
		}

		// A submit click collects up to two numbered tips. If either exists, the click is
		// cancelled and a confirmation is shown instead. On Yes, confirmCallBack invokes "submit"
		// directly, and that call does not pass through this item-click check again.
		if ("bar_submit".equals(itemKey) && "submit".equals(evt.getOperationKey())) {
			List<Integer> indexOfQzgys = this.indexOfQzgys();
			StringBuilder msg = new StringBuilder();
			if (!indexOfQzgys.isEmpty()) {
				msg.append(MessageFormat.format(ResManager.loadKDString("提示一：物料分录第{0}行供应商为潜在供应商，不是正式供应商，后续无法下推单据。", "SouCompareBillEdit_3", "scm-sou-formplugin", new Object[0]), CommonUtil.integerList2str(indexOfQzgys)));
			}

			DynamicObjectCollection quoentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("quoentry");
			boolean hasRepeatIP = IPRepeatHelper.hasRepeatIP(quoentry, "entrysupplier_id", "ipaddress");
			if (hasRepeatIP) {
				// The repeated-IP tip gets the second label when a QZGYS tip is already present,
				// and the first label otherwise.
				if (msg.length() > 0) {
					msg.append(System.lineSeparator()).append(ResManager.loadKDString("提示二：", "SouCompareBillEdit_1", "scm-sou-formplugin", new Object[0]));
				} else {
					msg.append(ResManager.loadKDString("提示一：", "SouCompareBillEdit_0", "scm-sou-formplugin", new Object[0]));
				}

				msg.append(ResManager.loadKDString("存在IP重复的供应商。", "SouCompareBillEdit_14", "scm-sou-formplugin", new Object[0]));
			}

			if (msg.length() > 0) {
				this.getView().showConfirm(ResManager.loadKDString("是否继续提交？", "SouCompareBillEdit_10", "scm-sou-formplugin", new Object[0]), msg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRMCALLBACK"));
				evt.setCancel(true);
			}
		}

	}

	/**
	 * Returns a new set on each call. It holds the item keys checked against QZGYS suppliers in
	 * beforeItemClick.
	 */
	public Set<String> itemKeySetForQZGYS() {
		Set<String> itemKeySet = new HashSet();
		itemKeySet.add("bar_pusheas");
		itemKeySet.add("baritemap");
		itemKeySet.add("toorder");
		itemKeySet.add("tocontract");
		itemKeySet.add("updateappr");
		itemKeySet.add("updatesupp");
		return itemKeySet;
	}

	/**
	 * Looks only at quote-entry rows marked isadopt. It returns true as soon as one of them has a
	 * supplier with status number "QZGYS".
	 */
	public boolean hasQZGYS() {
		DynamicObjectCollection materialentryCol = this.getModel().getEntryEntity("quoentry");

		for(DynamicObject materialDyn : materialentryCol) {
			if (materialDyn.getBoolean("isadopt") && "QZGYS".equals(materialDyn.getString("entrysupplier.supplier_status.number"))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the seq values, not list indexes, of material rows whose supplier status number is
	 * "QZGYS". For example, rows with seq 2 and 5 give [2, 5], which integerList2str turns into
	 * the row list in the messages.
	 */
	private List<Integer> indexOfQzgys() {
		DynamicObjectCollection materialentryCol = this.getModel().getEntryEntity("materialentry");
		List<Integer> indexs = new ArrayList(materialentryCol.size());

		for(DynamicObject row : materialentryCol) {
			if ("QZGYS".equals(row.getString("supplier.supplier_status.number"))) {
				indexs.add(row.getInt("seq"));
			}
		}

		return indexs;
	}

	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operate = ((AbstractOperate)afterDoOperationEventArgs.getSource()).getOperateKey();
		// The dispatch runs only for a successful operation. The refresh list further down applies
		// whatever the result.
		if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			switch(operate) {
				case "mytrackup":
					this.trackUp();
					break;
				case "toeasorder":
					this.toOrder(operate);
					break;
				case "traceorder": {
					Object[] objects = new Object[]{this.getModel().getValue("id")};
					SouCommonUtil.traceDowOrder(objects, this.getView(), "sou_compare");
					break;
				}
				case "adopttaxprice":
				case "adoptprice":
				case "adoptamount":
				case "adopttaxamount":
				case "adoptselecttaxamount":
				case "adoptselectamount":
					// Whole-bill adoption types store their key as adoptType. The two "select"
					// types instead go through adoptBySelectRow, which stores "supplier". Both
					// paths then chain the doadopt operation. If no row is selected,
					// adoptBySelectRow only shows a message, and doAdopt finds no adoptType unless
					// one is still cached.
					if (!"adoptselecttaxamount".equals(operate) && !"adoptselectamount".equals(operate)) {
						this.getView().getPageCache().put("adoptType", operate);
					} else {
						this.adoptBySelectRow(operate);
					}

					this.getView().invokeOperation("doadopt");
					break;
				case "doadopt":
					this.doAdopt();
					break;
				case "quotedetail": {
					FormShowParameter formParamter = this.getView().getFormShowParameter();
					Map<String, Object> customerParam = formParamter.getCustomParams();
					String inquiryno = this.getModel().getDataEntity(true).getString("inquiryno");
					long id = this.getModel().getDataEntity(true).getLong("id");
					// The bill id and inquiry number are added to the current form's custom
					// parameters, and that same map is passed to the quote detail form.
					customerParam.put("billId", id);
					customerParam.put("inquiryno", inquiryno);
					FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("sou_quoteinfo_detail", customerParam, (CloseCallBack)null, ShowType.Modal);
					this.getView().showForm(param);
					break;
				}
				case "comparedetail": {
					Map<String, Object> paramMap = new HashMap(1);
					paramMap.put("inquiryno", this.getModel().getValue("inquiryno"));
					OpenFormUtil.openDynamicPage(this.getView(), "sou_comparedetail", ShowType.Modal, paramMap, null);
					break;
				}
				case "turns": {
					String operateName = ((AbstractOperate)afterDoOperationEventArgs.getSource()).getOperateName().getLocaleValue();
					this.doTurns(operateName);
					break;
				}
				default:
					break;
			}
		}

		// The whole view is redrawn after these operations, whether they succeeded or not. The two
		// select-adopt types and doadopt are not in the list.
		if (operate.equals("mytrackup") || operate.equals("toeasorder") || operate.equals("traceorder") || operate.equals("adopttaxprice") || operate.equals("adoptprice") || operate.equals("adoptamount") || operate.equals("adopttaxamount") || operate.equals("quotedetail") || operate.equals("trackup") || operate.equals("trackdown") || operate.equals("audit") || operate.equals("unaudit") || operate.equals("unsubmit") || operate.equals("submit") || operate.equals("save")) {
			this.getView().updateView();
		}

	}

	/**
	 * Opens the inquiry turn dialog for the inquiry lines behind the selected material rows, or
	 * behind all rows when none is selected. The relation service maps source bills and entries to
	 * inquiry entry ids, which are the keys of its result.
	 */
	private void doTurns(String operateName) {
		EntryGrid entryGrid = (EntryGrid)this.getControl("materialentry");
		int[] selectRows = entryGrid.getSelectRows();
		Set<Long> compareSrcEntryIds = new HashSet(selectRows.length);
		Set<Long> compareSrcBillIds = new HashSet(selectRows.length);
		DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");

		for(int selectRow : selectRows) {
			DynamicObject row = materialentry.get(selectRow);
			compareSrcEntryIds.add(row.getLong("srcentryid"));
			compareSrcBillIds.add(row.getLong("srcbillid"));
		}

		// no rows selected: take all rows
		if (compareSrcBillIds.isEmpty()) {
			for(DynamicObject row : materialentry) {
				compareSrcEntryIds.add(row.getLong("srcentryid"));
				compareSrcBillIds.add(row.getLong("srcbillid"));
			}
		}

		Set<Long> inquiryEntryIds = new HashSet(selectRows.length);
		if (!compareSrcEntryIds.isEmpty()) {
			ISouInquiryRelationService service = (ISouInquiryRelationService)ServiceFactory.getService(ISouInquiryRelationService.class);
			Map<Long, List<SouEntryPairInfo>> result = service.getInquiryAndQuoteRelation(compareSrcBillIds, compareSrcEntryIds);
			inquiryEntryIds.addAll(result.keySet());
		}

		String inquiryNo = this.getModel().getDataEntity(true).getString("inquiryno");
		Map<String, Object> paramsMap = CompareInfoHelper.wrapTurnParam(inquiryNo, inquiryEntryIds, operateName);
		// "success" is taken out of the map before the map is passed on. "true" opens the dialog
		// with source "compare", and its close callback "turnsQuoteAction" refreshes this bill.
		// Anything else shows the wrapped "message" instead.
		Object success = paramsMap.remove("success");
		if ("true".equals(String.valueOf(success))) {
			paramsMap.put("source", "compare");
			this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("sou_inquiryturns", paramsMap, new CloseCallBack(this, "turnsQuoteAction"), ShowType.Modal));
		} else {
			this.getView().showTipNotification(String.valueOf(paramsMap.remove("message")));
		}

	}

	/**
	 * Reruns adoption for the whole inquiry using the cached adoptType, then rebuilds and saves
	 * this bill. The loading mask is shown first and hidden on every path that returns normally.
	 * With no adoptType in the page cache, only the mask is shown and hidden.
	 */
	private void doAdopt() {
		this.getView().showLoading(ResManager.getLocaleString("正在执行采纳操作，请稍候。", "SouCompareAssistantBatchPlugin_30", "scm-sou-formplugin"));
		String adoptType = this.getView().getPageCache().get("adoptType");
		if (StringUtils.isNotBlank(adoptType)) {
			Map<String, Map<String, Object>> quoParams = AdoptionHelper.getQuoteDefaultParam((String)this.getModel().getValue("inquiryno"));
			String orderBys = "materialentry.srcentryid asc";
			DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
			Set<Long> srcEntryIds = new HashSet();
			Set<Long> srcBillIds = new HashSet();

			for(DynamicObject row : materialentry) {
				srcBillIds.add(row.getLong("srcbillid"));
				srcEntryIds.add(row.getLong("srcentryid"));
			}

			ISouInquiryRelationService service = (ISouInquiryRelationService)ServiceFactory.getService(ISouInquiryRelationService.class);
			// The inquiry entries linked to this bill's source quotes become the adoption filter,
			// so only those lines are adopted again.
			Map<Long, List<SouEntryPairInfo>> inquiryAndQuoteRelation = service.getInquiryAndQuoteRelation(srcBillIds, srcEntryIds);
			Set<Long> souEntryIds = inquiryAndQuoteRelation.keySet();
			AdoptionModel adoptionModel = new AdoptionModel("sou_comparetool");
			// The page cache is handed to the adoption model. For the "supplier" type,
			// adoptBySelectRow has left the chosen quote entry ids there.
			adoptionModel.setQuoteEntryIdsFromPageCache(this.getPageCache());
			adoptionModel.setqFilter(new QFilter("materialentry.id", "in", souEntryIds));
			SouCompareAssistantBatchPlugin instance = (SouCompareAssistantBatchPlugin)TypesContainer.createInstance(SouCompareAssistantBatchPlugin.class);
			instance.setAdoptionModel(adoptionModel);
			// The batch plugin instance supplies the quote field black map and helps load the
			// inquiry. The adoption rule is then picked by adoptType.
			adoptionModel.initDataSource("sou_quote", quoParams, orderBys, instance.getQuoteInfoBlackMap(), adoptType);
			DynamicObject inquiry = AdoptionHelper.getInquiryObjByBillNo((String)this.getModel().getValue("inquiryno"), null, null, instance, "");
			adoptionModel.adoptByRule(inquiry, adoptionModel.getRule().getRule(adoptType), null);
			// rebuild both entries from the adoption result
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			dataEntity.getDynamicObjectCollection("quoentry").clear();
			dataEntity.getDynamicObjectCollection("materialentry").clear();
			// toTargetBill writes into this bill's data entity. References are loaded and the bill
			// is saved and redrawn only when it returns at least one object.
			Object[] objs = adoptionModel.toTargetBill((String)this.getModel().getValue("inquiryno"), this.getModel().getDataEntity(true), instance);
			if (objs.length > 0) {
				BusinessDataServiceHelper.loadRefence(objs, this.getModel().getDataEntity(true).getDynamicObjectType());
				SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
				this.getView().updateView();
			}

			// Both keys are removed once adoption has run, so the next adoption starts with no
			// leftover type or selection.
			this.getPageCache().remove("adoptType");
			this.getPageCache().remove("electionQuoteEntryIds");
		}

		this.getView().hideLoading();
	}

	/**
	 * Works out which suppliers win on the selected lines for this operation and caches all of
	 * their quote entry ids for the inquiry. doAdopt then adopts by supplier. Rows past the entry
	 * size are skipped, and without a selection only a message is shown.
	 */
	private void adoptBySelectRow(String operate) {
		EntryGrid materialentryEntryGrid = (EntryGrid)this.getView().getControl("materialentry");
		int[] selectRows = materialentryEntryGrid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showMessage(ResManager.loadKDString("请选择至少一条询价明细。", "SouCompareAssistantBatchPlugin_20", "scm-sou-formplugin", new Object[0]));
		} else {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection inquiryEntryRows = dataEntity.getDynamicObjectCollection("materialentry");
			Set<String> entryIds = new HashSet();

			for(int selectRow : selectRows) {
				if (inquiryEntryRows.size() > selectRow) {
					DynamicObject row = inquiryEntryRows.get(selectRow);
					String srcentryid = row.getString("srcentryid");
					entryIds.add(srcentryid);
				}
			}

			String inquiryNo = this.getModel().getValue("inquiryno").toString();
			List<SubjectMatterPriceInfo> subjectMatterPriceInfos = InquiryInfoHelper.convertToSubjectMatterPriceInfoByQuoBillEntry(inquiryNo, entryIds);
			Set<Long> suppliers = InquiryInfoHelper.obtainElectionSupplierIds(operate, subjectMatterPriceInfos);
			Set<Long> entryIdsBySupplierIds = InquiryInfoHelper.obtainElectionQuoteEntryIdsBySupplierIds(inquiryNo, suppliers);
			// "supplier" replaces the operation key as adoptType. The entry ids are stored as a
			// JSON string.
			this.getPageCache().put("adoptType", "supplier");
			this.getPageCache().put("electionQuoteEntryIds", SerializationUtils.toJsonString(entryIdsBySupplierIds));
		}

	}

	/**
	 * Opens the upstream tracker for this bill's quotes and inquiry, dropping each bill type the
	 * user cannot view. Missing rights are joined into one message with a full-width comma.
	 */
	private void trackUp() {
		long pkId = (Long)this.getModel().getValue("id");
		List<String> errMsgList = new ArrayList();
		List<String> noPermBill = new ArrayList();
		if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_compare", "sou_quote")) {
			noPermBill.add("sou_quote");
			errMsgList.add(ResManager.loadKDString("没有“报价查询”的“查询”权限。", "SouCompareBillEdit_4", "scm-sou-formplugin", new Object[0]));
		}

		if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_compare", "sou_inquiry")) {
			noPermBill.add("sou_inquiry");
			errMsgList.add(ResManager.loadKDString("没有“询价单”的“查询”权限。", "SouCompareBillEdit_5", "scm-sou-formplugin", new Object[0]));
		}

		String errMsg = String.join("，", errMsgList);
		Map<String, HashSet<Long>> result = this.getTrackUpBill();
		result.entrySet().removeIf((entry) -> {
			return noPermBill.contains(entry.getKey());
		});
		// When at least one type lacks rights and nothing is left, only the error is shown.
		// Otherwise the tracker opens, even with an empty map, and carries the rights message if
		// there is one.
		if (!noPermBill.isEmpty() && result.isEmpty()) {
			this.getView().showErrorNotification(errMsg);
		} else {
			Map<String, Object> customParams = new HashMap();
			customParams.put("param", result);
			if (!errMsgList.isEmpty()) {
				customParams.put("permMsg", errMsg);
			}

			FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, (CloseCallBack)null, ShowType.MainNewTabPage);
			this.getView().showForm(formParam);
		}
	}

	/**
	 * Maps "sou_quote" to the ids of quotes carrying this inquiry number and "sou_inquiry" to the
	 * inquiry with that bill number. A type with no rows is left out of the map.
	 */
	private Map<String, HashSet<Long>> getTrackUpBill() {
		Map<String, HashSet<Long>> resultMap = new HashMap();
		String inqueryBillNo = (String)this.getModel().getValue("inquiryno");
		DynamicObjectCollection quoteDyoCol = QueryServiceHelper.query("sou_quote", "id,inquiryno", new QFilter[]{new QFilter("inquiryno", "=", inqueryBillNo)});
		if (null != quoteDyoCol && quoteDyoCol.size() > 0) {
			List<Long> inqueryIdList = DynamicObjectUtil.col2ListId(quoteDyoCol, "id");
			resultMap.put("sou_quote", new HashSet(inqueryIdList));
		}

		DynamicObjectCollection inqueryDyoCol = QueryServiceHelper.query("sou_inquiry", "id,billno", new QFilter[]{new QFilter("billno", "=", inqueryBillNo)});
		if (null != inqueryDyoCol && inqueryDyoCol.size() > 0) {
			List<Long> compareIdList = DynamicObjectUtil.col2ListId(inqueryDyoCol, "id");
			resultMap.put("sou_inquiry", new HashSet(compareIdList));
		}

		return resultMap;
	}

	/**
	 * Row clicks are registered only on the quote grid, while hyperlink clicks are registered on
	 * both grids. The "tbmain" toolbar is registered so that beforeItemClick receives its clicks.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit supplier = (BasedataEdit)this.getControl("supplier");
		supplier.addBeforeF7SelectListener(this);
		EntryGrid headGrid = (EntryGrid)this.getView().getControl("quoentry");
		headGrid.addHyperClickListener(this);
		EntryGrid materialentry = (EntryGrid)this.getControl("materialentry");
		materialentry.addHyperClickListener(this);
		this.addItemClickListeners(new String[]{"tbmain"});
		headGrid.addRowClickListener(this);
	}

	public void hyperLinkClick(HyperLinkClickEvent e) {
		EntryGrid grid = (EntryGrid)e.getSource();
		String gridKey = grid.getKey();
		Object val = null;
		int index = e.getRowIndex();
		String entityKey = null;
		String property = e.getFieldName();
		if ("quoentry".equals(gridKey)) {
			// The quote grid's value is read from the grid model's current row, not from the
			// event's row index. An entity key is set only for "quobillno"; other linked fields
			// pass null.
			val = grid.getModel().getValue(property);
			Long idValue = (Long)grid.getModel().getValue("quotebillid");
			if ("quobillno".equals(property)) {
				entityKey = "sou_quote";
			}

			// With a positive quote bill id, the form is opened by that id. Otherwise it is opened
			// from the clicked value alone.
			if (idValue != null && idValue.compareTo(0L) > 0) {
				SouCompareBillUtil.showBillForm(val, entityKey, idValue, this.getView());
			} else {
				this.showBillForm(val, entityKey);
			}
		}

		if ("materialentry".equals(gridKey)) {
			if ("lastcompareprice".equals(property)) {
				String lastCompareId = (String)this.getModel().getValue("lastcompareid", index);
				OpenFormUtil.openBillPage(this.getView(), "sou_compare", lastCompareId, BillOperationStatus.VIEW, ShowType.MainNewTabPage, (String)null, (String)null);
			} else if ("lastwinprice".equals(property)) {
				// The bill is opened only when the stored id is non-null and not empty.
				String lastwinbillid = (String)this.getModel().getValue("lastwinbillid", index);
				if (lastwinbillid != null && !StringUtils.isEmpty(lastwinbillid)) {
					OpenFormUtil.openBillPage(this.getView(), "sou_compare", lastwinbillid, BillOperationStatus.VIEW, ShowType.MainNewTabPage, (String)null, (String)null);
				}
			}
		}

	}

	/**
	 * Opens the bill from the clicked value with no id. hyperLinkClick falls back to it when the
	 * row carries no quote bill id.
	 */
	public void showBillForm(Object val, String entityKey) {
		SouCompareBillUtil.showBillForm(val, entityKey, null, this.getView());
	}

	/**
	 * Limits the supplier F7 to the suppliers that quoted the same sourced line as the row. When
	 * no supplier list is found, or the list is empty, no filter is added and the F7 shows its
	 * normal list.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		switch(key) {
			case "supplier": {
				int row = e.getRow();
				Object srcentryid = this.getModel().getValue("srcentryid", row);
				String result = null;
				IDataModel model = this.getModel();
				List<Object> suplist = null;

				// supplier ids are cached per source entry; query them on a cache miss
				try {
					result = this.getPageCache().get(String.valueOf(srcentryid));
					if (StringUtils.isNotBlank(result)) {
						suplist = (List)JacksonJsonUtil.fromJSON(result, List.class);
					} else {
						suplist = this.queryQuoteSupInfos(srcentryid);
					}
				} catch (IOException ex) {
					log.error("JacksonJson Exception!", ex);
				}

				DynamicObjectCollection quoentrs = model.getEntryEntity("quoentry");
				if (quoentrs != null && suplist != null && suplist.size() > 0) {
					ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
					formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", suplist));
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The row's srcentryid is a quote entry id. Its quote's own srcentryid is looked up, and every
	 * quote entry with that srcentryid, status "A" and a positive tax price adds its supplier id.
	 * The list can hold the same supplier more than once.
	 */
	protected List<Object> queryQuoteSupInfos(Object srcentryId) {
		List<Object> supplierIds = new ArrayList(8);
		if (srcentryId != null && !StringUtils.isEmpty(srcentryId.toString()) && !"0".equals(srcentryId)) {
			QFilter[] filters = new QFilter[]{new QFilter("materialentry.id", "=", Long.parseLong(srcentryId.toString()))};
			DynamicObject info = QueryServiceHelper.queryOne("sou_quote", "id,materialentry.srcentryid", filters);
			if (info != null) {
				DynamicObjectCollection infos = QueryServiceHelper.query("sou_quote", "id,supplier.id", new QFilter[]{(new QFilter("materialentry.srcentryid", "=", info.getString("materialentry.srcentryid"))).and("materialentry.entrystatus", "=", "A").and("materialentry.taxprice", ">", 0)});

				for(DynamicObject obj : infos) {
					supplierIds.add(obj.getLong("supplier.id"));
				}
			}

			// The result is cached under the row's source entry id even when it is empty, so later
			// F7 opens skip the query. A null, empty or string "0" id returns an empty list
			// without caching.
			this.getPageCache().put(String.valueOf(srcentryId), JacksonJsonUtil.toJSON(supplierIds));
		}

		return supplierIds;
	}

	/**
	 * Checks the inquiry lines behind all material rows and, if allowed, opens the compare tool in
	 * a new tab and closes this bill. An empty material entry does nothing.
	 */
	private void billToComapreTool(String operateName) {
		Set<Long> compareSrcEntryIds = new HashSet();
		Set<Long> compareSrcBillIds = new HashSet();
		DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");

		for(DynamicObject row : materialentry) {
			compareSrcEntryIds.add(row.getLong("srcentryid"));
			compareSrcBillIds.add(row.getLong("srcbillid"));
		}

		if (!compareSrcEntryIds.isEmpty()) {
			Set<Long> inquiryEntryIds = new HashSet(compareSrcEntryIds.size());
			ISouInquiryRelationService service = (ISouInquiryRelationService)ServiceFactory.getService(ISouInquiryRelationService.class);
			Map<Long, List<SouEntryPairInfo>> result = service.getInquiryAndQuoteRelation(compareSrcBillIds, compareSrcEntryIds);
			inquiryEntryIds.addAll(result.keySet());
			ISouToCompareValidateService validateService = (ISouToCompareValidateService)ServiceFactory.getService(ISouToCompareValidateService.class);
			SouInquiryValidateInfo souInquiryValidateInfo = validateService.effectiveInquiryEntry(this.getModel().getDataEntity(true).getString("inquiryno"), inquiryEntryIds, "4");
			souInquiryValidateInfo.setEntryIdPropertyName("id");
			souInquiryValidateInfo.setMaterialNamePropertyName("materialnametext");
			souInquiryValidateInfo.setCompareNoPropertyName("comparebillno");
			souInquiryValidateInfo.setOperationName(operateName);
			SouInquiryValidateInfoHelper.parseSouInquiryValidateInfo(materialentry, inquiryEntryIds, souInquiryValidateInfo);
			Map<Long, SouEntryValidateInfo> souEntryValidateInfoMap = souInquiryValidateInfo.getSouEntryValidateInfoMap();
			// The switch is blocked only when no entry-level result came back and the overall
			// check failed. Any entry-level result lets the compare tool open.
			if ((souEntryValidateInfoMap == null || souEntryValidateInfoMap.isEmpty()) && !souInquiryValidateInfo.getSuccess()) {
				this.getView().showTipNotification(ResManager.loadKDString("询价单（编号：{0}）的项目状态为“报价中”，不允许进入{1}。", "SouCompareBillEdit_16", "scm-sou-formplugin", new Object[]{souInquiryValidateInfo.getInquiryNo(), operateName}));
			} else {
				Map<String, Object> paramsMap = new HashMap(2);
				paramsMap.put("inquiryEntryIds", SerializationUtils.toJsonString(inquiryEntryIds));
				paramsMap.put("inquiryno", this.getModel().getValue("inquiryno"));
				this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("sou_comparetool", paramsMap, (CloseCallBack)null, ShowType.MainNewTabPage));
				this.getView().close();
			}
		}
	}

	private void toOrder(String itemKey) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Map<String, Object> resultMap = SouCompareBillUtil.verifyEASOrder(new DynamicObject[]{dataEntity});
		// verifyEASOrder reports success as the text "true" or "false". An empty "botp" value
		// means the push can go ahead directly. Any other value is taken as a list of conversion
		// rules for the user to choose from.
		if ("true".equals(resultMap.get("succed"))) {
			Object botpNumber = resultMap.get("botp");
			if ("".equals(botpNumber)) {
				IFormView view = this.getView();
				BillModel model = (BillModel)this.getModel();
				Map<String, Object> resultMsgMap = this.doPushERPOrder((String)botpNumber);
				if (null != resultMsgMap.get("title") && null != resultMsgMap.get("message")) {
					view.showMessage(resultMsgMap.get("title").toString(), resultMsgMap.get("message").toString(), MessageTypes.Default);
				} else {
					view.showMessage(ResManager.loadKDString("单据生成失败。", "SouCompareBillEdit_8", "scm-sou-formplugin", new Object[0]), ResManager.loadKDString("未返回数据。", "SouCompareBillEdit_9", "scm-sou-formplugin", new Object[0]), MessageTypes.Default);
				}

				// After a direct push, the bill is reloaded from its primary key and the material
				// grid is redrawn.
				model.load(model.getPKValue());
				view.updateView("materialentry");
			} else {
				// several conversion rules: remember the selection and let the user pick a rule
				EntryGrid entryGrid = (EntryGrid)this.getControl("materialentry");
				int[] selectRows = entryGrid.getSelectRows();
				// The selected row indexes are cached as JSON, because doPushERPOrder reads the
				// grid selection after the rule dialog closes.
				this.getView().getPageCache().put("sou_comparebill_botp_select", SerializationUtils.toJsonString(selectRows));
				this.openBotpListPage(CommonUtil.objs2str(new Object[]{dataEntity.getPkValue()}), (List)resultMap.get("botp"), "order");
			}
		}

		if ("false".equals(resultMap.get("succed"))) {
			this.getView().showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(), MessageTypes.Default);
		}

	}

	/**
	 * Pushes to orders, using only the selected rows' entry ids on the galaxy platform when rows
	 * are selected. With no selection, or on any other platform, toMultOrder runs for the whole
	 * bill. An empty rule number is passed as null.
	 */
	private Map<String, Object> doPushERPOrder(String botpNumber) {
		EntryGrid entryGrid = (EntryGrid)this.getControl("materialentry");
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
		Set<Long> entryIds = new HashSet(rows.size());

		for(int selectRow : selectRows) {
			if (selectRow < rows.size()) {
				entryIds.add(rows.get(selectRow).getLong("id"));
			}
		}

		DynamicObject obj = this.getModel().getDataEntity(true);
		SouCompareToERPOrderService service = new SouCompareToERPOrderService();
		return entryIds.isEmpty() || !PlatFormEnvironmentHelper.isXKGalaxyPlatForm() ? SouCompareBillUtil.toMultOrder(new DynamicObject[]{obj}, "".equals(botpNumber) ? null : botpNumber) : service.pushERPOrder(new DynamicObject[]{obj}, entryIds, "".equals(botpNumber) ? null : botpNumber);
	}

	/**
	 * True only when an inquiry with this bill number has the END business status. A blank number
	 * returns false without a query.
	 */
	protected boolean isInquiryEnd(String inquiryNo) {
		if (StringUtils.isNotBlank(inquiryNo)) {
			QFilter qFilter = new QFilter("billno", "=", inquiryNo);
			qFilter.and("bizstatus", "=", BizStatusEnum.END.getVal());
			DynamicObject obj = QueryServiceHelper.queryOne("sou_inquiry", "id", new QFilter[]{qFilter});
			return obj != null;
		} else {
			return false;
		}
	}

	/**
	 * Opens the rule picker as a modal. Its close comes back through closedCallBack under
	 * "botpList".
	 */
	private void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
		Map<String, Object> param = new HashMap();
		param.put("rules", ruleList);
		param.put("tobilltype", toBillType);
		param.put("pkstr", pkStr);
		FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param, new CloseCallBack(this, "botpList"), ShowType.Modal);
		this.getView().showForm(formParam);
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		switch(closedCallBackEvent.getActionId()) {
			case "botpList":
				this.doBOTPListAction(closedCallBackEvent);
				break;
			case "turnsQuoteAction":
				// After the turn dialog closes, the bill is refreshed through the "refresh"
				// operation.
				this.getView().invokeOperation("refresh");
		}

	}

	/**
	 * Runs the push with the rule chosen in the picker. Closing without a rule does nothing, and
	 * the cached selection stays in the page cache.
	 */
	private void doBOTPListAction(ClosedCallBackEvent closedCallBackEvent) {
		Object botpList_condition = closedCallBackEvent.getReturnData();
		if (botpList_condition != null) {
			IFormView view = this.getView();
			BillModel model = (BillModel)this.getModel();
			Map<String, Object> result = (Map)botpList_condition;
			Object ruleNumber = result.get("rule");
			if (ruleNumber != null) {
				// restore the rows selected before the rule list was opened
				String entryids = this.getView().getPageCache().get("sou_comparebill_botp_select");
				// The selection is restored before pushing, because doPushERPOrder reads the
				// grid's selected rows. The first restored index becomes the focused row.
				if (entryids != null) {
					List<Integer> entryIdsList = SerializationUtils.fromJsonStringToList(entryids, Integer.class);
					if (!entryIdsList.isEmpty()) {
						EntryGrid entryGrid = (EntryGrid)this.getControl("materialentry");
						int[] selectRows = entryIdsList.stream().mapToInt(Integer::intValue).toArray();
						int firstRow = entryIdsList.get(0);
						entryGrid.selectRows(selectRows, firstRow);
					}
				}

				Map<String, Object> resultMap = this.doPushERPOrder((String)ruleNumber);
				if (resultMap != null) {
					view.showMessage(String.valueOf(resultMap.get("title")), String.valueOf(resultMap.get("message")), MessageTypes.Default);
				}

				this.getView().getPageCache().remove("sou_comparebill_botp_select");
				model.load(model.getPKValue());
				view.updateView("materialentry");
			}
		}
	}

	public void afterCreateNewData(EventObject eventobject) {
		super.afterCreateNewData(eventobject);
		// Default values set while creating a new bill do not count as unsaved changes.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Gives each distinct supplier, in the order it first appears, the next price column from
	 * getSupQuoNumColumn. It returns supplier id mapped to column name. For example, with columns
	 * quote1 to quote3 and suppliers A and B, A gets quote1 and B gets quote2, and quote3 is
	 * hidden.
	 */
	private Map<Object, Object> getSupMap(DynamicObjectCollection quocols) {
		Map<Object, Object> supmap = new HashMap();
		Map<Object, Object> billnomap = new HashMap();
		Set<Object> quosupidset = new HashSet();
		EntryGrid inquiryGrid = (EntryGrid)this.getView().getControl("materialentry");
		List<String> supQuoNumColumn = this.getSupQuoNumColumn();
		int index = 0;
		String simpleName = "";
		String supPrice = null;
		List<String> colums = new ArrayList(8);

		// one price column per distinct supplier, captioned with the supplier name
		for(DynamicObject supobj : quocols) {
			Object supid = supobj.get("supplier.id");
			Object billno = supobj.getString("billno");
			if (supid != null && quosupidset.add(supid)) {
				if (index < supQuoNumColumn.size()) {
					supPrice = supQuoNumColumn.get(index);
					FieldEdit fieldEditControl = (FieldEdit)this.getControl(supPrice);
					// When the column has no control, this supplier gets no column and index is
					// not advanced. The next new supplier is then tried against the same column.
					if (null == fieldEditControl) {
						continue;
					}

					simpleName = supobj.getString("supplier.name");
					fieldEditControl.setCaption(new LocaleString(simpleName));
					supmap.put(supid, supPrice);
					billnomap.put(supid, billno);
					// A column is shown only when the supplier name is non-blank. A supplier with
					// a blank name stays in the map, but its column is hidden below.
					if (simpleName != null && !simpleName.trim().isEmpty()) {
						fieldEditControl.setCaption(new LocaleString(simpleName));
						inquiryGrid.setColumnProperty(supPrice, "text-align", "left");
						this.getView().setVisible(Boolean.TRUE, new String[]{supPrice});
						colums.add(supPrice);
					}
				}

				// Suppliers beyond the number of columns still advance index but get no column, so
				// their prices are not shown.
				++index;
			}
		}

		// billnomap holds the first bill number seen for each supplier.
		this.fixQuoBillno(billnomap);
		// removeAll changes the list from getSupQuoNumColumn, which is built fresh on each call.
		if (colums.size() < supQuoNumColumn.size()) {
			supQuoNumColumn.removeAll(colums);

			for(String s : supQuoNumColumn) {
				this.getView().setVisible(Boolean.FALSE, new String[]{s});
			}
		}

		return supmap;
	}

	/**
	 * Fills the supplier price columns of each material row from the inquiry's quotes that have
	 * status "C" and entry status "A". It also caches, per row, the suppliers with a positive tax
	 * price for the F7 filter.
	 */
	private void setEntrySupName() {
		IDataModel model = this.getModel();
		Object inquiryNo = model.getValue("inquiryno");
		DynamicObjectCollection entrs = model.getEntryEntity("materialentry");
		DynamicObjectCollection quoteCollections = QueryServiceHelper.query("quo_quote", "id,materialentry.id entryid,materialentry.srcentryid,billno,supplier.id,materialentry.inquiryqty,supplier.name,materialentry.taxprice,materialentry.material,materialentry.quotecurr.priceprecision,materialentry.exrate,materialentry.entryquotation", new QFilter[]{(new QFilter("inquiryno", "=", inquiryNo)).and(new QFilter("billstatus", "=", "C")).and(new QFilter("materialentry.entrystatus", "=", "A"))});
		Map<Object, Object> supmap = this.getSupMap(quoteCollections);
		Map<Object, Object> srcidmap = new HashMap();
		Map<String, List<DynamicObject>> srcquoteMap = new HashMap(quoteCollections.size());
		// srcidmap maps each quote entry id to that entry's srcentryid. srcquoteMap groups the
		// quote rows by srcentryid, so all suppliers of one sourced line can be found from any one
		// of their quote entries.
		this.setSrcQuoteMap(quoteCollections, srcquoteMap, srcidmap);
		int i = 0;
		Object supPriceSb = null;
		if (entrs.size() > 0) {
			for(DynamicObject obj : entrs) {
				Object comsrcentryid = obj.getString("srcentryid");
				// The row's srcentryid is a quote entry id, and srcidmap turns it into the shared
				// sourced-line key.
				Object quosrcid = srcidmap.get(comsrcentryid);
				List<Object> supIds = new ArrayList();
				if (quoteCollections.size() > 0) {
					List<DynamicObject> quoteList = (List)srcquoteMap.get(quosrcid);
					if (quoteList == null || quoteList.size() == 0) {
						// i follows the material row position, so it must also advance for rows
						// that are skipped.
						++i;
						continue;
					}

					for(DynamicObject quoobj : quoteList) {
						Object supid = quoobj.get("supplier.id");
						Object srcentryid = quoobj.get("materialentry.srcentryid");
						int scale = quoobj.getInt("materialentry.quotecurr.priceprecision");
						BigDecimal taxprice = quoobj.getBigDecimal("materialentry.taxprice");
						String entryquotation = quoobj.getString("materialentry.entryquotation");
						if (srcentryid != null && srcentryid.equals(quosrcid)) {
							supPriceSb = supmap.get(supid);
							if (supPriceSb != null) {
								// With entryquotation "1" and a non-zero rate the tax price is
								// divided by the rate, otherwise it is multiplied. Example: 113 / 7
								// at scale 2 gives 16.14. In the else branch, 10.005 is first
								// rounded to 10.01 and then multiplied by 6.5, giving 65.065. That
								// product is not rounded back to the price scale.
								if (entryquotation != null && entryquotation.equals("1") && quoobj.getBigDecimal("materialentry.exrate").signum() != 0) {
									model.setValue(String.valueOf(supPriceSb), taxprice == null ? BigDecimal.ZERO : taxprice.divide(quoobj.getBigDecimal("materialentry.exrate"), scale, RoundingMode.HALF_UP), i);
								} else {
									model.setValue(String.valueOf(supPriceSb), taxprice == null ? BigDecimal.ZERO : taxprice.setScale(scale, BigDecimal.ROUND_HALF_UP).multiply(quoobj.getBigDecimal("materialentry.exrate")), i);
								}
							}

							// A supplier quoting zero or no tax price still fills its column, but
							// it is left out of the F7 list.
							if (taxprice != null && taxprice.compareTo(BigDecimal.ZERO) > 0) {
								supIds.add(supid);
							}
						}
					}

					// An empty list is cached as "[]". beforeF7Select parses it to size 0 and adds
					// no filter.
					this.getPageCache().put(String.valueOf(comsrcentryid), JacksonJsonUtil.toJSON(supIds));
				}

				++i;
			}
		}

		// The price columns are filled only for display, so the bill is left unmarked as changed.
		this.getModel().setDataChanged(false);
	}

	/**
	 * Fills both maps in one pass over the quote rows. The first map's key is the "entryid" alias,
	 * which is the quote entry's own id.
	 */
	private void setSrcQuoteMap(DynamicObjectCollection quocols, Map<String, List<DynamicObject>> srcquoteMap, Map<Object, Object> srcentryidmap) {
		for(DynamicObject quoobj : quocols) {
			srcentryidmap.put(quoobj.get("entryid").toString(), quoobj.getString("materialentry.srcentryid"));
			List<DynamicObject> quoteList = srcquoteMap.get(quoobj.getString("materialentry.srcentryid"));
			if (quoteList == null) {
				quoteList = new ArrayList();
			}

			quoteList.add(quoobj);
			srcquoteMap.put(quoobj.getString("materialentry.srcentryid"), quoteList);
		}

	}

	/**
	 * setAdoptInfo rebuilds the quote summary from the material rows. The summary is redrawn and
	 * the bill is marked unchanged only when the quote entry exists.
	 */
	private void setQuoEntry() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entrs = model.getEntryEntity("materialentry");
		DynamicObjectCollection quoentrs = model.getEntryEntity("quoentry");
		SouCompareBillUtil.setAdoptInfo(entrs, quoentrs);
		if (quoentrs != null) {
			this.getView().updateView("quoentry");
			this.getModel().setDataChanged(false);
		}

	}

	/**
	 * The first quote row decides the case. If it has no supplier, or already has a bill number,
	 * no row is filled. Otherwise each row takes its supplier's number when billnomap has one.
	 */
	private void fixQuoBillno(Map<Object, Object> billnomap) {
		DynamicObjectCollection entrs = this.getModel().getEntryEntity("quoentry");
		if (entrs.size() > 0) {
			if (entrs.get(0).get("entrysupplier") == null) {
				return;
			}

			if (entrs.get(0).get("quobillno") != null && !entrs.get(0).get("quobillno").toString().trim().equals("")) {
				return;
			}

			for(DynamicObject obj : entrs) {
				Object supid = obj.getDynamicObject("entrysupplier").getPkValue();
				if (billnomap.get(supid) != null) {
					obj.set("quobillno", billnomap.get(supid));
				}
			}
		}

	}

	public void beforeBindData(EventObject e) {
		IDataModel model = this.getModel();
		// Any value other than "1", including null or an empty string, is stored as "0" before
		// binding.
		if (!"1".equals(model.getValue("pushresult"))) {
			model.setValue("pushresult", "0");
		}

	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		boolean easConfig = ApiConfigUtil.hasEASConfig();
		boolean hasCQScmConfig = ApiConfigUtil.hasCQScmConfig();
		boolean hasXKScmConfig = ApiConfigUtil.hasXKScmConfig();
		// The two push buttons swap visibility according to hasEASConfig. The CQ and XK configs
		// then hide the contract column and button. The CQ config alone swaps pobillno for the
		// trace-order button.
		if (easConfig) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_pusheas"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_pusheas"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"baritemap"});
		}

		if (hasCQScmConfig || hasXKScmConfig) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"pcbillno"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"tocontract"});
		}

		if (hasCQScmConfig) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"pobillno"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_traceorder"});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{"pobillno"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_traceorder"});
		}

		boolean hasXKQJConfig = PlatFormEnvironmentHelper.isXKGalaxyPlatForm();
		// isupdateasinfo is shown when any one of the XK, EAS or galaxy checks is true.
		if (!hasXKScmConfig && !easConfig && !hasXKQJConfig) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"isupdateasinfo"});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{"isupdateasinfo"});
		}

		// String.valueOf turns a null inquiry number into "null", which is not empty, so the
		// lookup still runs.
		String inquiryno = String.valueOf(this.getModel().getValue("inquiryno"));
		if (!StringUtils.isEmpty(inquiryno)) {
			DynamicObject inquiryObj = QueryServiceHelper.queryOne("sou_inquiry", "id,totalinquiry", new QFilter[]{new QFilter("billno", "=", inquiryno)});
			if (inquiryObj != null) {
				boolean totalinquiry = inquiryObj.getBoolean("totalinquiry");
				// The four amount-adoption buttons are shown only when the inquiry is marked
				// totalinquiry. The inquiry's own attachment panel files are bound into this
				// form's panel.
				this.getView().setVisible(totalinquiry, new String[]{"adopttaxamount", "adoptamount1", "adoptselecttaxamount", "adoptselectamount"});
				List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments("sou_inquiry", inquiryObj.getLong("id"), "attachmentpanel");
				AttachmentPanel panel = (AttachmentPanel)this.getControl("inquiryattachpanel");
				panel.bindData(atts);
			}
		}

		DynamicObjectCollection entrs = this.getModel().getEntryEntity("materialentry");
		boolean isPushEasOrder = false;

		for(DynamicObject entry : entrs) {
			String poBillno = entry.getString("pobillno");
			// Once any material row has a non-blank order number, audit and unaudit are hidden.
			if (poBillno != null && poBillno.trim().length() > 0) {
				isPushEasOrder = true;
			}
		}

		if (isPushEasOrder) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unaudit"});
		}

		// Runs before setEntrySupName. Together they fill the page cache that propertyChanged and
		// beforeF7Select read later.
		this.cacheQuoBillNo();
		log.info("开始设置分录供应商名称");
		this.setEntrySupName();
		log.info("设置分录供应商名称结束");
	}

	/**
	 * Caches each quote row's bill number under its supplier id. If two rows share a supplier, the
	 * later row wins, and rows with no supplier are skipped.
	 */
	private void cacheQuoBillNo() {
		IPageCache cache = this.getPageCache();
		DynamicObjectCollection dyoCol = this.getModel().getEntryEntity("quoentry");
		if (dyoCol != null && dyoCol.size() > 0) {
			for(DynamicObject dyo : dyoCol) {
				DynamicObject supplier = dyo.getDynamicObject("entrysupplier");
				if (null != supplier) {
					cache.put(supplier.getPkValue().toString(), dyo.getString("quobillno"));
				}
			}
		}

	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only a Yes answer acts. "CONFIRMCALLBACK" reruns submit, and "comparetool" looks up the
		// operation's display name for billToComapreTool's messages.
		if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
			if ("CONFIRMCALLBACK".equals(messageBoxClosedEvent.getCallBackId())) {
				this.getView().invokeOperation("submit");
			} else if ("comparetool".equals(messageBoxClosedEvent.getCallBackId())) {
				String operateName = SouCommonUtil.getOperateName("sou_compare", "comparetool", "");
				this.billToComapreTool(operateName);
			}
		}

	}

	// price fields of the material entry named like "...quote<n>"
	protected List<String> getSupQuoNumColumn() {
		// Returns, in property order, the names of PriceProp fields in the material entry that
		// match the pattern. "supquote1" matches, while "quote" or "quote1x" do not, because
		// matches tests the whole name.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_compare");
		EntityType entityType = dataEntityType.getAllEntities().get("materialentry");
		DataEntityPropertyCollection properties = entityType.getProperties();
		List<String> result = new ArrayList(8);

		for(IDataEntityProperty property : properties) {
			if (property.getName().matches("\\w{0,}quote\\d+") && property instanceof PriceProp) {
				result.add(property.getName());
			}
		}

		return result;
	}
}
