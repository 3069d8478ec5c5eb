/*
 * Base plugin for the compare-quote and recommended-order screens, with allotDynamicData running a
 * fixed sequence whose steps subclasses implement. It builds the query conditions, picks the first
 * effective inquiry number, clears the left entry, loads inquiry and quote data, then fills the
 * price trend, the historical minimum, the last compare price, the recent compare records and
 * orders, and the adoption-rule combo before refreshing inquiry_entry. Shared helpers copy an
 * inquiry head into a new sou_compare bill, rebuild a compare-quote entry from confirmed quo_quote
 * rows, and total tax-included amounts per supplier. Black and white maps name fields to skip or
 * pair when entries are copied.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.sou.formplugin.ext.AdoptionModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.poi.util.StringUtil;

@SdkDeprecated
public abstract class AbstractSouCompareBatchPlugin extends AbstractFormPlugin {


	/**
	 * 比较报价构造数据，比较报价和推荐订单界面共有
	 */
	protected void allotDynamicData(String billNoPar) {
		// 在执行较报价和推荐订单动态数据填充策略前，构造查询条件
		Map<String, Object> parameters = buildQuoCondition();
		// 获取满足查询条件的询价单号
		List<String> inquiryNosList = getEffectiveInquiryNos(parameters, billNoPar);
		// With no inquiry number the method returns before deleteViewEntry, so the screen keeps
		// whatever entries it already showed.
		if (inquiryNosList == null || inquiryNosList.isEmpty()) {
			return;
		}
		// Old rows are cleared only once an inquiry is known, so data from the previous inquiry
		// does not mix with the new one.
		deleteViewEntry();
		// 只取第一条满足条件的询价单号
		Map<String, Object> dataMap = getQuoteByInquiry(inquiryNosList.get(0));
		buildViewData(dataMap, inquiryNosList.get(0));
	}

	protected void buildViewData(Map<String, Object> dataMap, String inquiryNosList) {
		// 构造价格趋势
		DynamicObjectCollection quoteCollections = buildInquiryAndQuote(dataMap, inquiryNosList);
		// A null result from buildInquiryAndQuote stops every later builder and the updateView
		// call, so none of those parts are refilled.
		if (quoteCollections == null) {
			return;
		}
		// 价格历史最低
		buildHisMinPriceData();
		// 上次比价价格
		buildLastComparePriceData();
		// 最近的比价记录和推荐订单
		buildRecentCompareAndOrder(quoteCollections);
		// 询单组件中的下拉框
		setAdoptRuleItem();
		// The refresh runs once, after all builders have written their data, so the client
		// receives every change together.
		this.getView().updateView("inquiry_entry");
	}

	/**
	 * 获取有效的询价单号
	 */
	protected abstract List<String> getEffectiveInquiryNos(Map<String, Object> parameters, String billNoPar);

	/**
	 * 构造查询条件
	 */
	protected abstract Map<String, Object> buildQuoCondition();

	/**
	 * 构造历史比价记录和推荐订单
	 */
	protected abstract void buildRecentCompareAndOrder(DynamicObjectCollection quoteCollections);

	/**
	 * 构造价格趋势分析
	 */
	protected abstract DynamicObjectCollection buildInquiryAndQuote(Map<String, Object> dataMap, String inquiryNosList);

	/**
	 * 上次比价价格
	 */
	protected abstract void buildLastComparePriceData();

	/**
	 * 价格历史最低
	 */
	protected abstract void buildHisMinPriceData();

	/**
	 * 清除左侧分录
	 */
	protected abstract void deleteViewEntry();

	/**
	 * 根据询价单号获取询价和报价数据
	 */
	protected abstract Map<String, Object> getQuoteByInquiry(String quoComapreNo);

	/**
	 * 获取询报价中的询价单号
	 */
	protected abstract List<String> getInquiryNoByQuoInfo(Map<String, Object> quoInfo);

	/**
	 * 设置选用规则下拉框值
	 */
	protected abstract void setAdoptRuleItem();

	/**
	 * Only key membership matters in this map: every value is the marker '1'. The 21 keys cover
	 * inquiry-entry fields such as material, the eight supprice columns, confirmed values,
	 * supplier, id and seq.
	 */
	public Map<String, Character> getInquiryEntryBlackMap() {
		Map<String, Character> entryBlackMap = new HashMap<String, Character>(17);
		entryBlackMap.put("materialnumber1", '1');
		entryBlackMap.put("material1", '1');
		entryBlackMap.put("material1_id", '1');
		entryBlackMap.put("materialmodel1", '1');
		entryBlackMap.put("srcentryid1", '1');
		entryBlackMap.put("supprice1", '1');
		entryBlackMap.put("supprice2", '1');
		entryBlackMap.put("supprice3", '1');
		entryBlackMap.put("supprice4", '1');
		entryBlackMap.put("supprice5", '1');
		entryBlackMap.put("supprice6", '1');
		entryBlackMap.put("supprice7", '1');
		entryBlackMap.put("supprice8", '1');
		entryBlackMap.put("cfmqty1", '1');
		entryBlackMap.put("cfmprice1", '1');
		entryBlackMap.put("cfmtaxprice1", '1');
		entryBlackMap.put("cfmtaxrate1", '1');
		entryBlackMap.put("supplier1", '1');
		entryBlackMap.put("id", '1');
		entryBlackMap.put("seq", '1');
		entryBlackMap.put("supplier1_id", '1');
		// 询单分录黑名单
		return entryBlackMap;
	}

	/**
	 * Pairs the entry field qty1 with inquiryqty, the single field this map carries.
	 */
	public Map<String, String> getInquiryEntryWhiteMap() {
		Map<String, String> entryMap = new HashMap<String, String>(1);
		// 需要赋值需求量
		entryMap.put("qty1", "inquiryqty");
		return entryMap;
	}

	/*****************
	 * 比较报价分录黑名单
	 *****************/
	public Map<String, Character> getCompareQuoteBlackMap() {

		Map<String, Character> entryMap = new HashMap<String, Character>(17);
		entryMap.put("turns2", '1');
		entryMap.put("turnscount2", '1');
		entryMap.put("price2", '1');
		entryMap.put("taxprice2", '1');
		entryMap.put("taxrateid2", '1');
		entryMap.put("taxrateid2_id", '1');
		entryMap.put("taxrate2", '1');
		entryMap.put("result2", '1');
		entryMap.put("cfmamount2", '1');
		entryMap.put("cfmtaxamount2", '1');
		entryMap.put("tax2", '1');
		entryMap.put("qty2", '1');
		entryMap.put("supname2", '1');
		entryMap.put("billno2", '1');
		entryMap.put("billdate2", '1');
		entryMap.put("id", '1');
		entryMap.put("seq", '1');
		return entryMap;
	}

	/**
	 * Each key is a compare-quote entry field and its value is the quote field it pairs with, e.g.
	 * cfmprice2 with price and entryid2 with srcentryid.
	 */
	public Map<String, String> getCompareQuoteWhiteMap() {
		Map<String, String> entryMap = new HashMap<String, String>(7);
		entryMap.put("cfmqty2", "qty");
		entryMap.put("cfmbaseqty2", "basicqty");
		entryMap.put("cfmprice2", "price");
		entryMap.put("cfmtaxprice2", "taxprice");
		entryMap.put("cfmtaxrateid2", "taxrateid");
		entryMap.put("cfmtaxrate2", "taxrate");
		entryMap.put("billid2", "srcbillid");
		entryMap.put("entryid2", "srcentryid");
		entryMap.put("entrydelidate2", "entrydelidat");
		return entryMap;
	}

	/*******************
	 * 创建比较报价分录
	 *******************/
	public void createCompareQuoEntry(DynamicObject billObj, String entryKey, Object inquiryNo, int source) {
		// getAdoptionModel returns null in this class, so unless a subclass overrides it,
		// sourceEntryIds stays empty and the query below is not narrowed to source entries.
		AdoptionModel adoptionModel = getAdoptionModel();
		Set<String> sourceEntryIds = new HashSet<String>(16);
		if (adoptionModel != null) {
			sourceEntryIds.addAll(adoptionModel.getSourceEntryIds());
		}

		// The collection is emptied before the query, so a query returning no usable rows leaves
		// the entry empty rather than stale.
		DynamicObjectCollection entrys = billObj.getDynamicObjectCollection(entryKey);
		// 先清空分录
		entrys.clear();
		Set<Object> idset = new HashSet<>();
		List<DynamicObject> entryList = new ArrayList<>();
		Map<String, Date> maxmap = new HashMap<>();

		// 存放报价单的查询字段
		Set<String> selectList = new HashSet<>(64);

		// 存放与分录字段的映射关系
		Map<String, String> extMap = new HashMap<>();
		// Keys are compare-quote entry fields and values are the quote fields they take; the map
		// is passed to InquiryUtil.wrapSelectsByEntryPro twice, once with the quote header
		// properties and once with the materialentry properties.
		extMap.put("quobillno", "billno");
		extMap.put("quotebillid", "id");
		extMap.put("entrysupplier", "supplier");
		extMap.put("rate", "taxrate");
		extMap.put("qoutaxamount", "sumtaxamount");
		extMap.put("qouamount", "sumamount");
		extMap.put("paycondition", "paycond");
		extMap.put("deliverdate", "delidate");
		extMap.put("remarks", "remark");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("quo_quote");
		IDataEntityType quoteEntryType = dataEntityType.getAllEntities().get("materialentry");
		MainEntityType compareType = EntityMetadataCache.getDataEntityType("sou_compare");
		IDataEntityType comapreQuote = compareType.getAllEntities().get(entryKey);
		DataEntityPropertyCollection compareQuotePro = comapreQuote.getProperties();
		// The black list passed here is empty.
		Map<String, Character> blackListMap = new HashMap<>();
		InquiryUtil.wrapSelectsByEntryPro(compareQuotePro, selectList, extMap, blackListMap,
				dataEntityType.getProperties(), "");
		InquiryUtil.wrapSelectsByEntryPro(compareQuotePro, selectList, extMap, blackListMap,
				quoteEntryType.getProperties(), "");
		// taxprice and id are added explicitly because the loops below filter rows on taxprice and
		// group them by id.
		selectList.add("materialentry.taxprice taxprice");
		// 默认查询id
		selectList.add("id");

		String selects = StringUtil.join(selectList.toArray(), ",");
		// 根据询价单获取所有报价单
		QFilter qFilter = new QFilter("inquiryno", "=", inquiryNo).and(new QFilter("billstatus", "=", "C"))
				.and(new QFilter("materialentry.entrystatus", "=", "A"));
		// 仅查询选用规则中的来源分录且含税单价大于0的数据
		if (!sourceEntryIds.isEmpty()) {
			// When no source entry ids exist, the query returns all confirmed quotes of the
			// inquiry with entrystatus A, and rows with a non-positive tax price are dropped in
			// the loop instead.
			qFilter.and("materialentry.srcentryid", "in", sourceEntryIds);
			qFilter.and("materialentry.taxprice", ">", BigDecimal.ZERO);
		}
		// The filter reaches into materialentry, so a quote can come back as several rows, one per
		// matching material entry.
		DynamicObjectCollection quoteCollections = QueryServiceHelper.query("quo_quote", selects,
				new QFilter[] { qFilter });
		if (quoteCollections != null) {

			// 分录报价界面范围内的最大交货日期
			for (DynamicObject obj : quoteCollections) {
				// The first pass keeps the latest delivery date per quote id, counting zero-price
				// rows too; e.g. rows of quote 100 dated the 3rd and the 10th leave the 10th. Null
				// dates are ignored, so a quote with only null dates has no map entry.
				long id = obj.getLong("id");
				String quoid = String.valueOf(id);
				Date delidate = obj.getDate("deliverdate");
				if (delidate != null) {
					if (maxmap.get(quoid) == null) {
						maxmap.put(quoid, delidate);
					} else {
						if (maxmap.get(quoid).before(delidate)) {
							maxmap.put(quoid, delidate);
						}
					}
				}
			}

			int index = 1;
			DataEntityPropertyCollection properties = quoteCollections.getDynamicObjectType().getProperties();
			for (DynamicObject obj : quoteCollections) {
				// Rows with a tax price of zero or below never become entries, even though their
				// dates may already be in maxmap.
				if (obj.getBigDecimal("taxprice").compareTo(BigDecimal.ZERO) <= 0) {
					continue;
				}
				DynamicObject entry = ORMUtil.newDynamicObject("sou_compare." + entryKey);
				// idset.add returns false for an id already seen, so only the first positive-price
				// row of each quote creates an entry and later rows of that quote are ignored.
				if (idset.add(obj.getString("id"))) {
					entryList.add(entry);
					// seq counts only the entries actually created, so it runs 1, 2, 3 with no
					// gaps from skipped rows.
					entry.set("seq", index);
					index = index + 1;
					for (IDataEntityProperty property : compareQuotePro) {
						if ("id".equals(property.getName())) {
							continue;
						}
						// Only entry properties that also appear as result columns are copied; the
						// others keep their defaults.
						if (properties.containsKey(property.getName())) {
							if ("deliverdate".equals(property.getName())) {
								// deliverdate takes the quote's latest date from maxmap rather
								// than the date on this row.
								entry.set("deliverdate", maxmap.get(obj.getString("id")));
								continue;
							}
							if (property instanceof BasedataProp) {
								// With source 0 the raw value is written to the "_id" field; any
								// other source writes the long id through setValueFast.
								if (source == 0) {
									entry.set(property.getName() + "_id", obj.get(property.getName()));
								} else {
									property.setValueFast(entry, obj.getLong(property.getName()));
								}

							} else {
								entry.set(property.getName(), obj.get(property.getName()));
							}
						}
					}
				}
			}
		}

		if (!entryList.isEmpty()) {
			entrys.addAll(entryList);
		}
	}

	public void createCompareQuoEntry(DynamicObject billObj, String string) {
	}

	/*******************
	 * 处理比较报价单据头数据
	 *******************/
	public DynamicObject createCompareBillHead(DynamicObject inquiry, DynamicObject billObj) {
		// A null billObj is replaced by a new sou_compare object, which is what the method then
		// fills and returns.
		if (billObj == null) {
			billObj = BusinessDataServiceHelper.newDynamicObject("sou_compare");
		}
		// 取得所有字段
		List<String> properties = DynamicObjectUtil.getEntryentityProperties(billObj.getDataEntityType());

		// 设置字段值
		Map<String, Object> inquiryMap = DynamicObjectUtil.plainObject2Map(inquiry);

		// Copies every head property that has a non-null value in the inquiry map, except remark
		// and id, so the compare bill keeps its own id.
		for (String pro : properties) {
			Object val = inquiryMap.get(pro);
			if (null == val || "remark".equals(pro) || "id".equals(pro)) {
				continue;
			}
			billObj.set(pro, val);
		}

		billObj.set("inquiryno", inquiry.getString("billno"));
		Date curDate = new Date();
		// Status, creator, audit and date fields are set after the copy loop, so any same-named
		// inquiry values are overwritten with save, unconfirmed and current-user values.
		billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		billObj.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
		// 设置创建人、修改人
		billObj.set("creator", Long.valueOf(RequestContext.get().getUserId()));
		billObj.set("createtime", curDate);
		billObj.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		billObj.set("modifytime", curDate);
		billObj.set("lastupdateuser", RequestContext.get().getCurrUserId());
		billObj.set("lastupdatetime", curDate);
		billObj.set("auditor", 0);
		billObj.set("auditdate", null);
		billObj.set("billdate", curDate);

		// billno is cleared so a number copied from the inquiry is not kept; the check below then
		// asks the code rule for a new number for sou_compare, keyed by the org value read as a
		// string.
		billObj.set("billno", null);
		String billno = billObj.getString("billno");
		MainEntityType userEntity = EntityMetadataCache.getDataEntityType("sou_compare");
		Map<String, IDataEntityProperty> allFields = userEntity.getAllFields();
		// qtysource is set to the combo's metadata default only when the sou_compare entity
		// defines that field.
		IDataEntityProperty qtysource = allFields.get("qtysource");
		if (null != qtysource) {
			ComboProp qtysourceProp = (ComboProp) qtysource;
			Object qtysourcedefValue = qtysourceProp.getDefValue();
			billObj.set("qtysource", qtysourcedefValue);
		}
		if (StringUtils.isEmpty(billno)) {
			billObj.set("billno",
					CodeRuleServiceHelper.getNumber("sou_compare", billObj, billObj.getString("org")));
		}

		return billObj;
	}

	public void createCompareBillEntry(DynamicObject billObj, String string) {
	}

	/**
	 * For each quoentry row with a supplier, sums the taxamount of every materialentry row of that
	 * supplier, converts each by its own exrate into the bill currency, and stores the total as
	 * adoptamount. Source 1 reads the object-valued curr and entrysupplier fields; any other
	 * source reads the _id fields.
	 */
	public void setQuoEntry(DynamicObject billObj, int source) {
		String curr = "curr_id";
		String entrySupp = "entrysupplier_id";
		if (source == 1) {
			curr = "curr";
			entrySupp = "entrysupplier";
		}
		DynamicObjectCollection entrs = billObj.getDynamicObjectCollection("materialentry");
		DynamicObjectCollection quoentrs = billObj.getDynamicObjectCollection("quoentry");

		if (quoentrs != null) {
			// 比较单单位基准币
			long currId = billObj.getLong(curr);
			Cal4MultCurrencyObj cul = new Cal4MultCurrencyObj();
			// 获取本位币精度
			DynamicObject currency = cul.getCurrency(currId);
			// Falls back to a scale of 6 when no currency is found for currId.
			int scale = currency == null ? 6 : currency.getInt("amtprecision");
			for (DynamicObject obj : quoentrs) {
				long quosupid = 0;
				Object value = obj.get(entrySupp);
				// Supplier values that are neither a DynamicObject nor a Long leave quosupid at 0,
				// so that row is skipped and its adoptamount and isadopt are left unchanged.
				if (value instanceof DynamicObject) {
					quosupid = obj.getLong("entrysupplier_id");
				} else if (value instanceof java.lang.Long) {
					quosupid = (Long) value;
				}
				if (quosupid != 0) {

					obj.set("adoptamount", BigDecimal.ZERO);
					BigDecimal cnsum = obj.getBigDecimal("adoptamount");

					// 分录循环，供应商相同的分录含税总价相加
					for (DynamicObject entry : entrs) {
						long sup = entry.getLong("supplier_id");
						if (sup == quosupid) {
							BigDecimal exrate = entry.getBigDecimal("exrate");
							String entryquotation = entry.getString("entryquotation");
							BigDecimal taxamount = entry.getBigDecimal("taxamount");
							// A null taxamount adds zero; e.g. two rows of the same supplier with
							// 100 and 50 at rate 1 give adoptamount 150 and isadopt "1".
							cnsum = cnsum.add(taxamount == null ? BigDecimal.ZERO
									: MultCurrencyCalImpl.convertByExrate(taxamount, exrate, scale, entryquotation));

						}
					}

					obj.set("adoptamount", cnsum);
					// A total of zero or below marks the row "2", meaning no entry of that
					// supplier was adopted.
					if (obj.getBigDecimal("adoptamount").compareTo(BigDecimal.ZERO) > 0) {
						obj.set("isadopt", "1");
					} else {
						obj.set("isadopt", "2");
					}

				}
			}
		}
	}
	
	/**
	 * Adds to selectList one select item per container control whose key is a known property;
	 * controls with no matching property and a null container add nothing.
	 */
	public void wrapSelectsByContainer(Container inquiryquopanel, Set<String> selectList,
			DataEntityPropertyCollection properties) {
		if (inquiryquopanel != null) {
			// 循环container
			List<Control> items = inquiryquopanel.getItems();
			for (Control item : items) {
				IDataEntityProperty property = properties.get(item.getKey());
				
				if (property != null) {
					if (property instanceof BasedataProp || property instanceof CurrencyProp
							|| property instanceof OrgProp) {
						// Basedata, currency and org fields are selected as "key.id key", so the
						// result column carries the id under the control's own key.
						selectList.add(item.getKey() + ".id " + item.getKey());
						
					} else {
						// purorg and inquiryno are left out only when they are not basedata,
						// currency or org properties.
						if (!"purorg".equals(item.getKey())
								&& !"inquiryno".equals(item.getKey())) {
							selectList.add(item.getKey());
						}
						
					}
				}
			}
		}

	}
	
	/**
	 * Only key membership matters: all 19 keys map to the marker '1'.
	 */
	public Map<String, Character> getQuoteInfoBlackMap() {
		Map<String, Character> blackListMap = new HashMap<>(1);
		blackListMap.put("note", '1');
		blackListMap.put("supplier_id", '1');
		blackListMap.put("cfmprice", '1');
		blackListMap.put("cfmqty", '1');
		blackListMap.put("cfmtaxprice", '1');
		blackListMap.put("cfmtaxrate", '1');
		blackListMap.put("material_id", '1');
		blackListMap.put("unit_id", '1');
		blackListMap.put("entryrcvorg_id", '1');
		blackListMap.put("entryreqorg_id", '1');
		blackListMap.put("supname", '1');
		blackListMap.put("curr_id", '1');
		blackListMap.put("result", '1');
		blackListMap.put("cfmtaxrateid", '1');
		blackListMap.put("tax", '1');
		blackListMap.put("basicunit_id", '1');
		blackListMap.put("cfmtaxrateid_id", '1');
		blackListMap.put("taxrateid_id", '1');
		blackListMap.put("quotecurr_id", '1');
		return blackListMap;
	}
	
	public void createCompareBillEntry(DynamicObject billObj, String orderKey, int source) {
	}
    
	/**
	 * Always returns null here, so createCompareQuoEntry applies no source-entry filter unless a
	 * subclass overrides this method.
	 */
	public AdoptionModel getAdoptionModel() {
		return null;

	}
	
	
	/**
	 * Discards its argument, so it does not change what getAdoptionModel returns.
	 */
	public void setAdoptionModel(AdoptionModel adoptionModel) {

	}
}
