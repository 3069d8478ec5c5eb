/*
 * Runs a bid-evaluation form for one bid bill, whose id arrives as the "bidbillid" custom
 * parameter. On creation it loads the bill's material rows, quote statistics and either whole-bill
 * quotes or per-entry supplier quotes into grids through SouBidToolService. The bid history,
 * purchase order and per-supplier summary tabs are filled only when selected, and the page cache
 * keeps the current tab and clicked material row. Adoption operations mark winners by price or
 * amount, or through a "sou_batchbid" dialog whose return data is written back. "tobid" checks the
 * winners, then creates or reopens a "sou_bidaward" bill, and closing the form releases the bill's
 * lock.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.sou.business.bid.SouBidToolService;

/**
 * Acts as its own hyperlink, tab and row-click listener, attached in registerListener. It keeps no
 * instance state; everything shared between events lives in the model fields or the page cache
 * keys "currpage", "currbidindex" and "currorderindex".
 */
public class SouBidToolPlugin extends AbstractFormPlugin implements HyperLinkClickListener, TabSelectListener,RowClickEventListener {
	
	private static final Log log = LogFactory.getLog(SouBidToolPlugin.class);
	
	/**
	 * ENTITY is the material grid, and most other grids are filled or checked from its rows or its
	 * selected rows. SUBENTITY is nested under each ENTITY row and holds one row per supplier
	 * quote for that material.
	 */
	private static String ENTITY = "entryentity";
	
	private static String SUBENTITY = "subentryentity";
	
	/**
	 * ENTITY_ALL holds one row per supplier quote on the whole bill and is used only when the
	 * quote mode is "1". ENTITY_SUM is the per-supplier summary, and ENTITY_BID and ENTITY_ORDER
	 * are the history tabs.
	 */
	private static String ENTITY_ALL = "entryentity_all";
	
	private static String ENTITY_SUM = "entryentity_sum";
	
	private static String ENTITY_BID = "entryentity_bid";
	
	private static String ENTITY_ORDER = "entryentity_order";
	
	/**
	 * 分录报报价
	 */
	private static String QUOTEMODE_ENTRY = "2";
	
	/**
	 * 全单报报价
	 */
	private static String QUOTEMODE_ALL = "1";
	
	/**
	 * The hyperlink on the summary grid opens the unquoted-entries dialog. The row click on the
	 * material grid lets the history tabs follow the chosen material. The tab listener is attached
	 * only when a "tabap" control exists on the form.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid grid = this.getView().getControl(ENTITY_SUM);
		grid.addHyperClickListener(this);
		Tab tab = (Tab)this.getView().getControl("tabap");
		if(Objects.nonNull(tab)) {
			tab.addTabSelectListener(this);
		}
		
		EntryGrid entry = this.getView().getControl(ENTITY);
		entry.addRowClickListener(this);
		
	}
	
	/**
	 * All grids are built once here, when the form's data is first created; later tab and row
	 * events only refresh the dependent grids.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initEntry();
	}
	
	/**
	 * Runs after binding because the header fields it reads are written by initEntry during
	 * creation.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setBtnVisiable();
	}
	
	/**
	 * Shows or hides the four adoption buttons from the header fields. quotationtrend "1" shows
	 * both directions, "2" shows only the "lower" buttons, and any other value shows only the
	 * "highest" ones. In whole-bill mode only the amount buttons take part. Per-entry mode uses
	 * price buttons, plus amount buttons when totalquote is on. Example: mode "2", totalquote
	 * true, trend "2" shows amountlower and pricelower and hides both highest buttons.
	 */
	private void setBtnVisiable() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String allquotemode = dataEntity.getString("allquotemode");
		String quotationtrend = dataEntity.getString("quotationtrend");
		boolean totalquote = dataEntity.getBoolean("totalquote");
		if(QUOTEMODE_ALL.equals(allquotemode)) {
			// 全单报
			if("1".equals(quotationtrend)) {
				// 报价走势
				this.getView().setVisible(Boolean.TRUE, "amounthighest", "amountlower");
				this.getView().setVisible(Boolean.FALSE, "pricelower", "pricehighest");
			}else if("2".equals(quotationtrend)) {
				this.getView().setVisible(Boolean.TRUE, "amountlower");
				this.getView().setVisible(Boolean.FALSE, "pricelower", "pricehighest", "amounthighest");
			}else {
				this.getView().setVisible(Boolean.TRUE, "amounthighest");
				this.getView().setVisible(Boolean.FALSE, "pricelower", "pricehighest", "amountlower");
			}
		}else {
			if(totalquote) {
				// 汇总报价
				// 报价走势
				if("1".equals(quotationtrend)) {
					this.getView().setVisible(Boolean.TRUE, "amounthighest", "amountlower", "pricelower", "pricehighest");
				}else if("2".equals(quotationtrend)) {
					this.getView().setVisible(Boolean.TRUE, "amountlower", "pricelower");
					this.getView().setVisible(Boolean.FALSE, "pricehighest", "amounthighest");
				}else {
					this.getView().setVisible(Boolean.TRUE, "amounthighest", "pricehighest");
					this.getView().setVisible(Boolean.FALSE, "pricelower", "amountlower");
				}
			}else {
				if("1".equals(quotationtrend)) {
					this.getView().setVisible(Boolean.TRUE, "pricelower", "pricehighest");
					this.getView().setVisible(Boolean.FALSE, "amountlower", "amounthighest");
				}else if("2".equals(quotationtrend)) {
					this.getView().setVisible(Boolean.TRUE,"pricelower");
					this.getView().setVisible(Boolean.FALSE, "amountlower", "amounthighest", "pricehighest");
				}else {
					this.getView().setVisible(Boolean.TRUE,"pricehighest");
					this.getView().setVisible(Boolean.FALSE, "pricelower", "amountlower", "amounthighest");
				}
			}
		}
	}
	
	/**
	 * Reads the quote mode from the first material row only. Per-entry mode hides the whole-bill
	 * tab; any other mode hides the sub and summary tabs and the price statistic fields. An empty
	 * grid leaves every tab as it is.
	 */
	private void setVisiable() {
		DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTITY);
		if(entryentity.size() > 0) {
			String quotemode = entryentity.get(0).getString("quotemode");
			if(QUOTEMODE_ENTRY.equals(quotemode)) {
				this.getView().setVisible(Boolean.FALSE, "tabpageap_all");
			}else {
				this.getView().setVisible(Boolean.FALSE, "tabpageap_sub", "tabpageap_sum");
				this.getView().setVisible(Boolean.FALSE, "newquoprice", "minquoprice", "maxquoprice", "averagequoprice", "basequoprice", "historylowprice");
			}
		}
	}
	
	/**
	 * Queues a client-side "addClientCallBack" action carrying the given name, a zero duration and
	 * the async flag.
	 */
	private void sendAction(String name) { 
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap<>(8);
		param.put("name", name);
		param.put("duration", 0);
		param.put("async", Boolean.TRUE);
		proxy.addAction("addClientCallBack", param);
	}
	
	/**
	 * Fills the purchase order history for one material. The old rows are deleted first so a
	 * failed or empty lookup leaves the grid empty rather than stale.
	 */
	private void initEntryOrder() {
		this.getModel().deleteEntryData(ENTITY_ORDER);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
		EntryGrid entryGrid = this.getControl(ENTITY);
		int[] selectRows = entryGrid.getSelectRows();
		// The material row defaults to the first selected row, or row 0 when nothing is selected;
		// a row clicked earlier, kept in the page cache, overrides that choice.
		int index = 0;
		if(selectRows.length == 0) {
			index = 0;
		}else {
			index = selectRows[0];
		}
		long materialId = entrys.get(index).getLong("material.id");
	
		String currbidindex = this.getPageCache().get("currorderindex");
		if(null != currbidindex) {
			int rowIndex = Integer.parseInt(currbidindex);
			// The cached value is the clicked row of the material grid. A row outside the grid
			// clears the purchase order grid.
			if(rowIndex < 0 || rowIndex >= entrys.size()) {
				this.getModel().deleteEntryData(ENTITY_ORDER);
				return;
			}
			materialId = entrys.get(rowIndex).getLong("material.id");
		}
		
		// querynum caps how many history rows the service returns, 20 when the field is empty;
		// getMonths supplies the look-back window.
		int querynum = 20;
		if(null != this.getModel().getValue("querynum")) {
			querynum = Integer.parseInt(this.getModel().getValue("querynum").toString());
		}
		SouBidToolService service = new SouBidToolService();
		String comparescope = String.valueOf( this.getModel().getValue("comparescope"));
		
		DynamicObjectCollection bidBillData = service.getPurOrderData(materialId, this.getMonths(), comparescope, querynum);
		TableValueSetter vs = new TableValueSetter();
		// indexCount is the target row number in the setter, so each service row becomes one grid
		// row in service order. Example: three results become rows 0, 1 and 2.
		int indexCount = 0;
		for(DynamicObject row : bidBillData) {
			vs.set("recordermaterial_id", row.getLong("material"), indexCount);
			vs.set("recordersupplier_id", row.getLong("supplier"), indexCount);
			vs.set("order", row.getString("billno"), indexCount);
 			vs.set("orderdate", row.getDate("billdate"), indexCount);
			vs.set("orderunit", row.getLong("unit"), indexCount);
			vs.set("orderqty", row.getBigDecimal("qty"), indexCount);
			vs.set("ordercur_id", row.getLong("curr"), indexCount);
			vs.set("orderprice", row.getBigDecimal("price"), indexCount);
			vs.set("ordertaxprice", row.getBigDecimal("taxprice"), indexCount);
			vs.set("ordertaxrate_id", row.getLong("taxrateid"), indexCount);
			vs.set("orderrate", row.getBigDecimal("taxrate"), indexCount);
			vs.set("orderamount", row.getBigDecimal("taxamount"), indexCount);
			indexCount ++;
		}
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		// The rows are created in one batch between the model's beginInit and endInit calls, and
		// updateView then pushes the new grid to the client.
		this.getModel().beginInit();
		model.batchCreateNewEntryRow(ENTITY_ORDER ,vs);
		this.getModel().endInit();
		this.getView().updateView(ENTITY_ORDER);
		
		
	}
	
	/**
	 * Fills the bid history tab from the service's bid bills for one material, using the same row
	 * choice and querynum default as the purchase order tab.
	 */
	private void initEntryBid() {
		this.getModel().deleteEntryData(ENTITY_BID);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
		
		String comparescope = String.valueOf( this.getModel().getValue("comparescope"));
		
		
		EntryGrid entryGrid = this.getControl(ENTITY);
		int[] selectRows = entryGrid.getSelectRows();
		int index = 0;
		if(selectRows.length == 0) {
			index = 0;
		}else {
			index = selectRows[0];
		}
		long materialId = entrys.get(index).getLong("material.id");
		// "currbidindex" is written by entryRowClick only while the bid tab is current, so the two
		// history tabs each keep their own clicked row.
		String currbidindex = this.getPageCache().get("currbidindex");
		if(null != currbidindex) {
			int rowindex = Integer.parseInt(currbidindex);
			// Same as the purchase order tab: a row outside the grid clears the bid history grid.
			if(rowindex < 0 || rowindex >= entrys.size()) {
				this.getModel().deleteEntryData(ENTITY_BID);
				return;
			}
			materialId = entrys.get(rowindex).getLong("material.id");
		}
		
		int querynum = 20;
		if(null != this.getModel().getValue("querynum")) {
			querynum = Integer.parseInt(this.getModel().getValue("querynum").toString());
		}
		
		SouBidToolService service = new SouBidToolService();
		DynamicObjectCollection bidBillData = service.getBidBillData(materialId, this.getMonths(), comparescope, querynum);
		TableValueSetter vs = new TableValueSetter();
		int indexCount = 0;
		// Each row takes the winning supplier and winning prices and amount. bidtype is the
		// constant "B" for every row.
		for(DynamicObject row : bidBillData) {
			vs.set("recbidmaterial_id", row.getLong("material"), indexCount);
			vs.set("recbidsupplier_id", row.getLong("winsupplier"), indexCount);
			vs.set("bidbill", row.getString("billno"), indexCount);
			vs.set("bidtype", "B", indexCount);
 			vs.set("biddate", row.getDate("billdate"), indexCount);
			vs.set("bidunit", row.getLong("unit"), indexCount);
			vs.set("recorderqty", row.getBigDecimal("qty"), indexCount);
			vs.set("bidcur_id", row.getLong("curr"), indexCount);
			vs.set("bidprice", row.getBigDecimal("winprice"), indexCount);
			vs.set("bidtaxprice", row.getBigDecimal("wintaxprice"), indexCount);
			vs.set("taxrate_id", row.getLong("taxrateid"), indexCount);
			vs.set("bidrate", row.getBigDecimal("taxrate"), indexCount);
			vs.set("amount", row.getBigDecimal("winamount"), indexCount);
			indexCount ++;
		}
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		this.getModel().beginInit();
		model.batchCreateNewEntryRow(ENTITY_BID ,vs);
		this.getModel().endInit();
		this.getView().updateView(ENTITY_BID);
	}
	
	/**
	 * Builds the per-supplier summary tab, for per-entry mode only. The mode is taken from the
	 * last material row, since the loop overwrites it. An empty grid keeps QUOTEMODE_ALL and
	 * returns without changing the tab.
	 */
	private void initEntrySum() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
		
		Set<Long> srcEntryIds = new HashSet<>(16);

		String quotemode = QUOTEMODE_ALL;
		for(DynamicObject row : entrys) {
			quotemode = row.getString("quotemode");
			srcEntryIds.add(row.getLong("srcentryid")); 
		}
		if(QUOTEMODE_ALL.equals(quotemode)) {
			return;
		}
		SouBidToolService service = new SouBidToolService();
		// 获取明细的报价数据
		Map<String, List<DynamicObject>> quoByEntryData = service.getQuoByEntryData(srcEntryIds);
		
		// Without a bid id there is no supplier list to summarise, so the existing summary rows
		// are left untouched.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object bidbillid = customParams.get("bidbillid");
		if(null == bidbillid) {
			return;
		}
		long id = Long.parseLong(bidbillid.toString());
		
		// 获取报价的供应商信息
		Set<Long> quoSupplierIds = service.getQuoSupplierData(id);
		
		// Regroups the quotes, which the service keys by entry id, into lists keyed by supplier
		// id. Each quote row is appended to its supplier's list, and a list is created on first
		// sight.
		Map<Long,List<DynamicObject>> quoBySupplierDataMap = new HashMap<>(16);
		for(Map.Entry<String, List<DynamicObject>> map : quoByEntryData.entrySet()) {
			List<DynamicObject> value = map.getValue();
			for(DynamicObject row : value) {
				long quotesupplier = row.getLong("quotesupplier");
				List<DynamicObject> supplierData = new ArrayList<>(16);
				if(null != quoBySupplierDataMap.get(quotesupplier)) {
					supplierData = quoBySupplierDataMap.get(quotesupplier);
				}
				supplierData.add(row);
				quoBySupplierDataMap.put(quotesupplier, supplierData);
			}
		}
		// 更新汇总报价的页签数据
		TableValueSetter vs = new TableValueSetter();
		
		int indexCount = 0;
		// One summary row per supplier in the service's supplier set, including suppliers who
		// quoted nothing.
		for(Long supplierId : quoSupplierIds) {
			List<DynamicObject> supplierDataList = quoBySupplierDataMap.get(supplierId);
			vs.set("quosupplier_id", supplierId, indexCount);
			
			// A supplier with no quote rows has every material unquoted and gets no amounts or IP.
			if(null == supplierDataList) {
				vs.set("unquote", entrys.size() , indexCount);
				vs.set("allentryquote", "0", indexCount);
			}else {
				// unquote is the material count minus the supplier's quote rows. Example: 3
				// materials and 2 quotes give 1 and allentryquote "0"; 3 and 3 give 0 and "1".
				int count = entrys.size() - supplierDataList.size();
				vs.set("unquote", count, indexCount);
				if(0 == count) {
					vs.set("allentryquote", "1", indexCount);
				}else {
					vs.set("allentryquote", "0", indexCount);
				}
				
				// Sums the supplier's passed tax-included and tax-excluded amounts over all its
				// quote rows. Non-empty IP addresses are joined with commas.
				BigDecimal quotaxamountSum = BigDecimal.ZERO;
				BigDecimal quoamountSum =BigDecimal.ZERO;
				StringBuilder ipBuilder = new StringBuilder();
				for(DynamicObject row : supplierDataList) {
					quotaxamountSum = quotaxamountSum.add(row.getBigDecimal("passtaxamount"));
					quoamountSum = quoamountSum.add(row.getBigDecimal("passtuntaxamount"));
					if(! StringUtils.isEmpty(row.getString("ipaddress"))) {
						ipBuilder.append(row.getString("ipaddress")).append(",");
					}
				}
				vs.set("quotaxamount", quotaxamountSum, indexCount);
				vs.set("quoamount", quoamountSum, indexCount);
				
				if(ipBuilder.length() > 0) {
					vs.set("supip", ipBuilder.substring(0, ipBuilder.length() - 1), indexCount);
				}
			}
			indexCount ++;
		}
		// The old rows are removed only here, after the new rows are ready, so early returns above
		// keep the previous summary.
		this.getModel().deleteEntryData(ENTITY_SUM);
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		this.getModel().beginInit();
		model.batchCreateNewEntryRow(ENTITY_SUM ,vs);
		this.getModel().endInit();
		this.getView().updateView(ENTITY_SUM);
		
	}
	

	/**
	 * 物料信息的解析
	 */
	private void initEntry() {
		
		// With no "bidbillid" parameter the form stays empty, and every later step that reads the
		// material grid sees no rows.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object bidbillid = customParams.get("bidbillid");
		
		if(null == bidbillid) {
			return;
		}
		// 获取竞价单上的物料信息
		long id = Long.parseLong(bidbillid.toString());
		SouBidToolService service = new SouBidToolService();
		
		
		DynamicObjectCollection bidEntryData = service.getBidEntryData(id);
		this.getModel().deleteEntryData(ENTITY);
		
		// The entry ids feed the quote statistics and the sub-grid binding. The material ids feed
		// the history-low lookup over getMonths months.
		Set<Long> entryIds = new HashSet<>(16);
		Set<Long> materialIds = new HashSet<>(16);
		for(DynamicObject row : bidEntryData) {
			entryIds.add(row.getLong("materialentry.id"));
			materialIds.add(row.getLong("material"));
		}
		int months = this.getMonths();
		// 当前竞价单上物料分录选择对应的最新报价数据
		Map<String, Map<String, BigDecimal>> bidQuoEntryData = service.getBidQuoEntryData(entryIds);
		// 根据时区，获取时区内的最低报价信息
		Map<String, Map<String, BigDecimal>> minQuoPriceData = service.getMinQuoPriceData(materialIds, months);
		// 获取实际报价的供应商信息
		Set<Long> quoSupplierData = service.getQuoSupplierData(id);
		TableValueSetter vs = new TableValueSetter();
		int indexCount = 0;
		String quotemode = "";
		String taxtype = "";
		for(DynamicObject row : bidEntryData) {
			vs.set("material_id", row.getLong("material"), indexCount);
			vs.set("materialnametext", row.getString("materialnametext"), indexCount);
			vs.set("materialdesc", row.getString("materialdesc"), indexCount);
			vs.set("unit_id", row.getLong("unit"), indexCount);
			vs.set("basicunit_id", row.getLong("basicunit"), indexCount);
			vs.set("qty", row.getBigDecimal("qty"), indexCount);
			// The statistics maps are keyed by the id as a string, so the lookups use getString of
			// the same ids. A material without statistics simply leaves those fields blank.
			String entryId = row.getString("materialentry.id");
			if(null != bidQuoEntryData.get(entryId)) {
				Map<String, BigDecimal> dataMap = bidQuoEntryData.get(entryId);
				
				vs.set("newquoprice", dataMap.get("newquoprice"), indexCount);
				vs.set("minquoprice", dataMap.get("minquoprice"), indexCount);
				vs.set("maxquoprice", dataMap.get("maxquoprice"), indexCount);
				vs.set("averagequoprice", dataMap.get("averagequoprice"), indexCount);
				vs.set("effectsuppliers", Integer.parseInt(dataMap.get("effectsuppliers").toString()), indexCount);
			}
			
			String materialId = row.getString("material");
			if(null != minQuoPriceData.get(materialId)) {
				Map<String, BigDecimal> dataMap = minQuoPriceData.get(materialId);
				vs.set("historylowprice", dataMap.get("averagequoprice"), indexCount);
			}
			taxtype = row.getString("taxtype");
			vs.set("basequoprice", row.getBigDecimal("price"), indexCount);
			vs.set("basequotaxprice", row.getBigDecimal("taxprice"), indexCount);
			vs.set("reqorg_id", row.getLong("entryreqorg"), indexCount);
			vs.set("recorg_id", row.getLong("entryrcvorg"), indexCount);
			
			vs.set("taxtype", row.getString("taxtype"), indexCount);
			
			vs.set("quotemode", row.getString("quotemode"), indexCount);
			vs.set("srcentryid", row.getLong("materialentry.id"), indexCount);
			
			vs.set("effectsuppliers", quoSupplierData.size(), indexCount);
			
			// quotemode keeps the value from the last row read, and it decides below which quote
			// grid gets bound.
			quotemode = row.getString("quotemode");
			indexCount ++;
			
		}
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		this.getModel().beginInit();
		model.batchCreateNewEntryRow(ENTITY ,vs);
		this.getModel().endInit();
		this.getView().updateView(ENTITY);
		// The header fields are copied from the first row before the quote grids are bound.
		// bindEntryAllData reads alltaxtype, and getQuoAmount reads cur for its scale, so this
		// order matters.
		if(bidEntryData.size() > 0) {
			DynamicObject row = bidEntryData.get(0);
			this.getModel().setValue("alltaxtype", row.getString("taxtype"));
			this.getModel().setValue("allquotemode", row.getString("quotemode"));
			this.getModel().setValue("quotationtrend", row.getString("quotationtrend"));
			this.getModel().setValue("totalquote", row.getBoolean("totalquote"));
			this.getModel().setValue("cur", row.getLong("curr"));
		}
		if(QUOTEMODE_ALL.equals(quotemode)) {
			this.bindEntryAllData(id);
		}else {
			this.bindSubEntryEntityData(entryIds);
		}
		
	}
	
	/**
	 * Fills the whole-bill quote grid from the service's quotes for the bid. The stored quote
	 * amount is taken as tax-excluded when alltaxtype is "2" and as tax-included otherwise. The
	 * other amount is derived by getQuoAmount.
	 */
	private void bindEntryAllData(Long soubid) {
		this.getModel().deleteEntryData(ENTITY_ALL);
		Object alltaxtype = this.getModel().getValue("alltaxtype");
		SouBidToolService service = new SouBidToolService();
		List<DynamicObject> quoByAllData = service.getAllBidEntryData(soubid);
		TableValueSetter vs = new TableValueSetter();
		int indexCount = 0;
		for(DynamicObject row : quoByAllData) {
			vs.set("allsupplier_id", row.getLong("quotesupplier"), indexCount);
			
			if("2".equals(alltaxtype)) {
				vs.set("allquoamount", row.getBigDecimal("quoteamount"), indexCount);
				vs.set("allquotaxamount", getQuoAmount(row.getBigDecimal("quoteamount"), false), indexCount);
			}else {
				vs.set("allquotaxamount", row.getBigDecimal("quoteamount"), indexCount);
				vs.set("allquoamount", getQuoAmount(row.getBigDecimal("quoteamount"), true), indexCount);
			}
			vs.set("allquodate", row.getDate("quotedate"), indexCount);
			vs.set("allsupip", row.getString("ipaddress"), indexCount);
			indexCount++;
		}
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		this.getModel().beginInit();
		model.batchCreateNewEntryRow(ENTITY_ALL ,vs);
		this.getModel().endInit();
		this.getView().updateView(ENTITY_ALL);
	}

	/**
	 * 按竞价分录的含税/不含税金额比例换算报价金额
	 * @param quoteamount 报价金额
	 * @param isInTax 报价金额是否含税
	 * @return 换算后的金额
	 */
	private BigDecimal getQuoAmount(BigDecimal quoteamount, boolean isInTax) {
		// Converts with the ratio of the material rows' base amounts. Rows missing a price or qty
		// are skipped. Example: tax price 113, price 100, qty 2 give 226 and 200, so a
		// tax-included quote of 1130 becomes 1130 × 200 / 226 = 1000.
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTITY);
		
		BigDecimal sumTaxAmount = BigDecimal.ZERO;
		BigDecimal sumUntaxAmount = BigDecimal.ZERO;
		// 明细含税/不含税金额
		for(DynamicObject row : entry) {
			BigDecimal basequotaxprice = row.getBigDecimal("basequotaxprice");
			BigDecimal basequoprice = row.getBigDecimal("basequoprice");
			BigDecimal qty = row.getBigDecimal("qty");
			if(basequotaxprice != null && basequoprice != null && qty != null) {
				sumTaxAmount = sumTaxAmount.add(basequotaxprice.multiply(qty));
				sumUntaxAmount = sumUntaxAmount.add(basequoprice.multiply(qty));
			}
		}
		DynamicObject cur = this.getModel().getDataEntity(true).getDynamicObject("cur");
		// The result is rounded half-up to the currency's amount precision, or to 6 places when no
		// currency is set.
		int scale = 6;
		if(null != cur) {
			scale = cur.getInt("amtprecision");
		}
		if(isInTax) {
			if(sumTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
				return quoteamount.multiply(sumUntaxAmount).divide(sumTaxAmount, scale, BigDecimal.ROUND_HALF_UP);
			}
		}else {
			if(sumUntaxAmount.compareTo(BigDecimal.ZERO) != 0) {
				return quoteamount.multiply(sumTaxAmount).divide(sumUntaxAmount, scale, BigDecimal.ROUND_HALF_UP);
			}
		}
		// Reached when the dividing sum is zero, for example when no row has all three values, so
		// the derived amount shows as 0.
		return BigDecimal.ZERO;
	}

	/**
	 * Writes each material row's supplier quotes straight into its nested collection on the data
	 * entity, matched by srcentryid as a string.
	 */
	private void bindSubEntryEntityData(Set<Long> entryIds) {
		SouBidToolService service = new SouBidToolService();
		Map<String, List<DynamicObject>> quoByEntryData = service.getQuoByEntryData(entryIds);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection(ENTITY);
		
		for(DynamicObject row : entryentity) {
			String entryid = row.getString("srcentryid");
			// Rows with no quotes keep their current sub rows. Rows with quotes are cleared first
			// so a rebind does not duplicate them.
			if(null == quoByEntryData.get(entryid)) {
				continue;
			}
			List<DynamicObject> quoDyns = quoByEntryData.get(entryid);
			DynamicObjectCollection subEntry = row.getDynamicObjectCollection(SUBENTITY);
			subEntry.clear();
			for(DynamicObject quoRow : quoDyns) {
				DynamicObject subRow = subEntry.addNew();
				subRow.set("entrymaterial_id", quoRow.getLong("quotematerial"));
				subRow.set("entrymaterialnametext", quoRow.getString("quotematerialnametext"));
				subRow.set("supplier_id", quoRow.getLong("quotesupplier"));
				subRow.set("quotaxprice", quoRow.getBigDecimal("quotetaxprice"));
				subRow.set("quoprice", quoRow.getBigDecimal("quoteprice"));
				subRow.set("quodate", quoRow.getDate("quodate"));
				subRow.set("rate", quoRow.getBigDecimal("quotaxrate"));
				subRow.set("entrybidunit", row.getDynamicObject("unit"));
			}
			
		}
		this.getView().updateView(SUBENTITY);
		// fillReferenceData is run over all material rows so the materials, suppliers and units
		// set above by id are loaded as full references.
		if(entryentity.size() > 0 ) {
			((AbstractFormDataModel)this.getModel()).fillReferenceData(entryentity.toArray(new DynamicObject[entryentity.size()]),
					entryentity.getDynamicObjectType());
		}
		
	}

	/**
	 * Default look-back of 24 months when the field is empty; any other value must parse as an
	 * integer.
	 */
	private int getMonths() {
		Object value = this.getModel().getValue("months");
		if(null == value) {
			return 24;
		}
		return Integer.parseInt(value.toString());
	}
	
	/**
	 * Only the first entry of the change set gives the row indexes. Each branch handles one field:
	 * the bid result and bid quantity are in the sub grid, the whole-bill result and rate are in
	 * ENTITY_ALL, and comparescope is on the header.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		int parentRowIndex  = e.getChangeSet()[0].getParentRowIndex();
		if("bidresult".equals(propertyName)) {
			doBidResultChange(rowIndex, parentRowIndex);
        }
		if("bidqty".equals(propertyName)) {
			doBidQtyChange(rowIndex, parentRowIndex);
		}
		
		if("allquoresult".equals(propertyName)) {
			doAllQuoResultChange(rowIndex);
		}
		if("allbidrate".equals(propertyName)) {
			doAllBidRateChange(rowIndex);
		}
		if("comparescope".equals(propertyName)) {
			doCompaareScopeChange();
		}
		
	}
	
	/**
	 * Only the history tab recorded as current is reloaded. The other tab picks up the new scope
	 * the next time it is selected.
	 */
	private void doCompaareScopeChange() {
		String currpage =  this.getPageCache().get("currpage");
		if("bditab".equals(currpage)) {
			this.initEntryBid();
		}
		if("ordertab".equals(currpage)) {
			this.initEntryOrder();	
		}
	}
	
	/**
	 * 中标比例修改时，计算中标含税金额和中标金额
	 * @param rowIndex 行号
	 */
	private void doAllBidRateChange(int rowIndex) {
		// allbidrate is a percentage of the quoted amounts. Example: a rate of 40 on 1000
		// tax-included and 885 tax-excluded gives 400 and 354. A null or zero rate, or a null or
		// zero amount, sets the matching result to zero.
		Object allbidrateObj = getModel().getValue("allbidrate", rowIndex);
		if(null != allbidrateObj) {
			BigDecimal allbidrate = (BigDecimal)allbidrateObj;
			if(allbidrate.compareTo(BigDecimal.ZERO) == 0) {
				getModel().setValue("allbidtaxamout", BigDecimal.ZERO, rowIndex);
				getModel().setValue("allbidamount", BigDecimal.ZERO, rowIndex);
			}else {
				Object allquotaxamountObj = getModel().getValue("allquotaxamount", rowIndex);
				if(null != allquotaxamountObj) {
					BigDecimal allquotaxamount = (BigDecimal)allquotaxamountObj;
					if(allquotaxamount.compareTo(BigDecimal.ZERO) != 0) {
						getModel().setValue("allbidtaxamout", allbidrate.multiply(allquotaxamount).divide(new BigDecimal("100")), rowIndex);
					}else {
						getModel().setValue("allbidtaxamout", BigDecimal.ZERO, rowIndex);
					}
				}else {
					getModel().setValue("allbidtaxamout", BigDecimal.ZERO, rowIndex);
				}
				
				Object allquoamountObj = getModel().getValue("allquoamount", rowIndex);
				if(null != allquoamountObj) {
					BigDecimal allquoamount = (BigDecimal)allquoamountObj;
					if(allquoamount.compareTo(BigDecimal.ZERO) != 0) {
						getModel().setValue("allbidamount", allbidrate.multiply(allquoamount).divide(new BigDecimal("100")), rowIndex);
					}else {
						getModel().setValue("allbidamount", BigDecimal.ZERO, rowIndex);
					}
				}else {
					getModel().setValue("allbidamount", BigDecimal.ZERO, rowIndex);
				}
			}
		}else {
			getModel().setValue("allbidtaxamout", BigDecimal.ZERO, rowIndex);
			getModel().setValue("allbidamount", BigDecimal.ZERO, rowIndex);
		}
	}
	
	/**
	 * 全单报的中标结果赋值，未中标时清空中标比例、含税金额、金额
	 * @param rowIndex 行号
	 */
	private void doAllQuoResultChange(int rowIndex) {
		// "B" means the supplier did not win, so its rate and both winning amounts are cleared.
		// Other results leave the row as it is.
		Object bidresult = getModel().getValue("allquoresult", rowIndex);
		if("B".equals(bidresult)) {
			getModel().setValue("allbidrate", null, rowIndex);
			getModel().setValue("allbidtaxamout", null, rowIndex);
			getModel().setValue("allbidamount", null, rowIndex);
		}
	}
	
	/**
	 * 根据数量，计算中标含税金额，以及金额
	 * @param rowIndex 子分录行号
	 * @param parentRowIndex 父分录行号
	 */
	private void doBidQtyChange(int rowIndex, int parentRowIndex) {
		// Winning amounts are bid quantity times quoted price. Example: quantity 5 at tax price
		// 11.3 and price 10 give 56.5 and 50. A null or zero quantity or price gives zero.
		Object bidqtyObj = getModel().getValue("bidqty", rowIndex, parentRowIndex);
		if(null != bidqtyObj) {
			BigDecimal bidqty = (BigDecimal)bidqtyObj;
			if(bidqty.compareTo(BigDecimal.ZERO) == 0) {
				getModel().setValue("bidtaxamount", BigDecimal.ZERO, rowIndex, parentRowIndex);
				getModel().setValue("bidamount", BigDecimal.ZERO, rowIndex, parentRowIndex);
			}else {
				Object quotaxpriceObj = getModel().getValue("quotaxprice", rowIndex, parentRowIndex);
				if(null != quotaxpriceObj) {
					BigDecimal quotaxprice = (BigDecimal)quotaxpriceObj;
					if(quotaxprice.compareTo(BigDecimal.ZERO) == 0) {
						getModel().setValue("bidtaxamount", BigDecimal.ZERO, rowIndex, parentRowIndex);
					}else {
						getModel().setValue("bidtaxamount", bidqty.multiply(quotaxprice), rowIndex, parentRowIndex);
					}
				}else {
					getModel().setValue("bidtaxamount", BigDecimal.ZERO, rowIndex, parentRowIndex);
				}
				
				Object quopriceObj = getModel().getValue("quoprice", rowIndex, parentRowIndex);
				if(null != quopriceObj) {
					BigDecimal quoprice = (BigDecimal)quopriceObj;
					if(quoprice.compareTo(BigDecimal.ZERO) != 0) {
						getModel().setValue("bidamount", bidqty.multiply(quoprice), rowIndex, parentRowIndex);
					}else {
						getModel().setValue("bidamount", BigDecimal.ZERO, rowIndex, parentRowIndex);
					}
				}else {
					getModel().setValue("bidamount", BigDecimal.ZERO, rowIndex, parentRowIndex);
				}
				
			}
		}else {
			getModel().setValue("bidtaxamount", BigDecimal.ZERO, rowIndex, parentRowIndex);
			getModel().setValue("bidamount", BigDecimal.ZERO, rowIndex, parentRowIndex);
		}
	}
	
	/**
	 * 中标结果赋值时，若中标结果为未中标，则需要清空数量、含税金额、金额、备注
	 * @param rowIndex 子分录行号
	 * @param parentRowIndex 父分录行号
	 */
	private void doBidResultChange(int rowIndex, int parentRowIndex) {
		// A "B" result clears the quantity, both amounts and the comment on that sub row, so a
		// losing supplier carries no award data.
		Object bidresult = getModel().getValue("bidresult", rowIndex, parentRowIndex);
		if("B".equals(bidresult)) {
			getModel().setValue("bidqty", null, rowIndex, parentRowIndex);
			getModel().setValue("bidtaxamount", null, rowIndex, parentRowIndex);
			getModel().setValue("bidamount", null, rowIndex, parentRowIndex);
			getModel().setValue("bidcomment", null, rowIndex, parentRowIndex);
		}
	}

	/**
	 * 超链点击事件的监听
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Only the "unquote" column acts as a link. packageData removes the link where the count
		// is zero.
		int rowIndex = evt.getRowIndex();
		String fieldName = evt.getFieldName();
		if("unquote".equals(fieldName)) {
			doUnQuoteHyperLinkClick(rowIndex);
		}
		
	}
	
	/**
	 * 超链的，打开未报价界面
	 * @param rowIndex 汇总报价行号
	 */
	private void doUnQuoteHyperLinkClick(int rowIndex) {
		// Starts from every material entry id and removes those the clicked supplier quoted.
		// Example: entries {1, 2, 3} with quotes on 1 and 3 send {2} to the dialog. A supplier
		// without quotes sends all ids, and an empty supplier cell opens nothing.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
		Set<Long> srcEntryIds = new HashSet<>(16);
		for(DynamicObject row : entrys) {
			srcEntryIds.add(row.getLong("srcentryid"));
		}
		
		//获取该供应商的报价数据信息
		Map<Long, List<DynamicObject>> quoBySupplierDataMap = this.getQuoBySupplierDataMap(srcEntryIds);
		// 获取汇总报价页面上未报价超链对应的供应商
		Object supplier = this.getModel().getValue("quosupplier", rowIndex);
		if(null != supplier) {
			DynamicObject supplierData = (DynamicObject) supplier;
			List<DynamicObject> srcQuoRows = quoBySupplierDataMap.get(supplierData.getLong("id"));
			Set<Long> entryIds = new HashSet<>(srcEntryIds);
			if(null != srcQuoRows) {
				for(DynamicObject row : srcQuoRows) {
					// The source entry ids this supplier quoted are taken out, so only its
					// unquoted entries are passed to the dialog.
					entryIds.remove(row.getLong("materialrowid"));
				}
			}
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Map<String, Object> customParams = formShowParameter.getCustomParams();
			Object bidbillid = customParams.get("bidbillid");
			Map<String,Object> params = new HashMap<>(16);
			params.put("entryids", entryIds);
			params.put("bidbillid", bidbillid);
			FormShowParameter souUnquoentry = BillFormUtil.assembleShowDynamicFormParam("sou_unquoentry", params, null,ShowType.Modal);
			this.getView().showForm(souUnquoentry);
			
		}
	}
	
	/**
	 * 对于未报价行的超链设置
	 */
	@Override
	public void initialize() {
		// The package listener runs while summary rows are prepared for the client, which lets
		// links be switched off row by row.
		super.initialize();
		EntryGrid grid = this.getControl(ENTITY_SUM);
		grid.addPackageDataListener(this::packageData);
	}
	
	private void packageData(PackageDataEvent event) {

		// A supplier with nothing unquoted gets plain text instead of a link in that cell.
		int unquote = event.getRowData().getInt("unquote");
		if(unquote == 0) {
			event.getNoLinkKey().add("unquote");
		}
		
	}
	
	/**
	 * 获取供应商对应的报价数据信息
	 * @param srcEntryIds 竞价单物料分录id
	 * @return 供应商id与其报价数据
	 */
	private Map<Long,List<DynamicObject>> getQuoBySupplierDataMap(Set<Long> srcEntryIds){
		// Same supplier grouping as in initEntrySum. An empty map comes back when the form has no
		// bid id.
		Map<Long,List<DynamicObject>> quoBySupplierDataMap = new HashMap<>(16);
		SouBidToolService service = new SouBidToolService();
		Map<String, List<DynamicObject>> quoByEntryData = service.getQuoByEntryData(srcEntryIds);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object bidbillid = customParams.get("bidbillid");
		if(null == bidbillid) {
			return quoBySupplierDataMap;
		}
		Long.parseLong(bidbillid.toString());
		
		for(Map.Entry<String, List<DynamicObject>> map : quoByEntryData.entrySet()) {
			List<DynamicObject> value = map.getValue();
			for(DynamicObject row : value) {
				long quotesupplier = row.getLong("quotesupplier");
				List<DynamicObject> supplierData = new ArrayList<>(16);
				if(null != quoBySupplierDataMap.get(quotesupplier)) {
					supplierData = quoBySupplierDataMap.get(quotesupplier);
				}
				supplierData.add(row);
				quoBySupplierDataMap.put(quotesupplier, supplierData);
			}
		}
		return quoBySupplierDataMap;
	}


	/**
	 * 后台操作之前
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// All adoption keys share one selection check, and "tobid" gets its own winner validation.
		// Cancelling here stops the operation, so afterDoOperation never runs for it.
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (operateKey) {
		case "allbilladopt": // 全单采纳
		case "adoptmultsupplier": // 采纳多个供应商
		case "pricelower": // 价格最低
		case "amountlower": // 金额最低
		case "pricehighest": // 价格最高
		case "amounthighest": // 金额最高
			checkAdopt(args);
			break;
		case "tobid":	// 去定标
			checkToBid(args);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 定标校验
	 * @param args 操作事件参数
	 */
	private void checkToBid(BeforeDoOperationEventArgs args) {
		// Whole-bill mode checks, in order: the rates add up to exactly 100, at least one row is
		// "A", and every "A" row has a positive rate. Example: rates 60 and 40 pass the first
		// check; 60 and 30 stop there with a tip.
		Object quotemode = this.getModel().getValue("allquotemode");
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		if(QUOTEMODE_ALL.equals(quotemode)) {
			// 若全单报价对应的信息
			DynamicObjectCollection entryentityAll = dataEntity.getDynamicObjectCollection(ENTITY_ALL);
			BigDecimal sumRate = BigDecimal.ZERO;
			boolean iswinFlag = false;
			StringBuilder qtyMsg = new StringBuilder();
			for(DynamicObject row : entryentityAll) {
				BigDecimal allbidrate = row.getBigDecimal("allbidrate");
				sumRate = sumRate.add(null == allbidrate ? BigDecimal.ZERO : allbidrate);
				String supplierName = row.getString("allsupplier.name");
				if("A".equals(row.getString("allquoresult"))){
					iswinFlag = true;	
					if(null != allbidrate && allbidrate.compareTo(BigDecimal.ZERO) > 0) {
						continue;
					}
					String msg = ResManager.loadKDString("请填写物料”{0}“的中标供应商”{1}“对应的中标数量。",
							"SouBidToolPlugin_8", "scm-sou-formplugin", supplierName);
					qtyMsg.append(msg).append("\n");
				}
				
			}
			// compareTo ignores scale, so a total of 100.00 counts as 100.
			if(sumRate.compareTo(new BigDecimal("100")) != 0) {
				// 中标比例合计数
				String msg = ResManager.loadKDString("供应商中标比例合计应等于100%。", "SouBidToolPlugin_5",
						"scm-sou-formplugin", new Object[0]);
				this.getView().showTipNotification(msg);
				args.setCancel(true);
				return;
			}
			if(! iswinFlag) {
				String msg = ResManager.loadKDString("请选择中标供应商。","SouBidToolPlugin_6",
						"scm-sou-formplugin");
				this.getView().showTipNotification(msg);
				args.setCancel(true);
				return;
			}
			if(qtyMsg.length() > 0) {
				String title = ResManager.loadKDString("操作失败", "SouBidToolPlugin_9", "scm-sou-formplugin",  new Object[0]);
				this.getView().showMessage(title, qtyMsg.toString(), MessageTypes.Default);
				args.setCancel(true);
				return;
			}
			
		}else {
			// 若非全单报价
			boolean iswinFlag = false;
			StringBuilder qtyMsg = new StringBuilder();
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
			for(DynamicObject row : entrys) {
				DynamicObjectCollection sunEntrys = row.getDynamicObjectCollection(SUBENTITY);
				String materialnametext = row.getString("materialnametext");
				for(DynamicObject subRow : sunEntrys) {
					BigDecimal bidqty = subRow.getBigDecimal("bidqty");
					if("A".equals(subRow.getString("bidresult"))) {
						String supplierName = subRow.getString("supplier.name");
						iswinFlag = true;
						if(null != bidqty && bidqty.compareTo(BigDecimal.ZERO) > 0) {
							continue;
						}
						String msg = ResManager.loadKDString("请填写物料”{0}“的中标供应商”{1}“对应的中标数量。",
								"SouBidToolPlugin_8", "scm-sou-formplugin", materialnametext,supplierName);
						qtyMsg.append(msg).append("\n");
					}
					
				}
			}
			if(! iswinFlag) {
				String msg = ResManager.loadKDString("请选择中标供应商。","SouBidToolPlugin_6",
						"scm-sou-formplugin");
				this.getView().showTipNotification(msg);
				args.setCancel(true);
				return;
			}
			if(qtyMsg.length() > 0) {
				String title = ResManager.loadKDString("操作失败", "SouBidToolPlugin_9", "scm-sou-formplugin",  new Object[0]);
				this.getView().showMessage(title, qtyMsg.toString(), MessageTypes.Default);
				args.setCancel(true);
				return;
			}
			
		}
		
	}
	
	/**
	 * 操作之后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// Follow-up work runs only when the operation succeeded. The four lowest and highest keys
		// run the adoption under a loading mask that is hidden once the adoption returns.
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (operationResult.isSuccess()) {
			switch (operateKey) {
			case "allbilladopt": // 全单采纳
				this.toadopt();
				break;
			case "adoptmultsupplier": // 采纳多个供应商
				this.toadoptByActionType();
				break;
			case "pricelower": // 价格最低
				this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在执行采纳操作，请稍候。", "SouBidToolPlugin_12",
						"scm-sou-formplugin", new Object[0])));
				this.doPriceLowerOrHighestAdopt(true);
				this.getView().hideLoading();
				break;
			case "amountlower": // 金额最低
				this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在执行采纳操作，请稍候。", "SouBidToolPlugin_12",
						"scm-sou-formplugin", new Object[0])));
				this.doAmountLowerOrHighest(true);
				this.getView().hideLoading();
				break;
			case "pricehighest": // 价格最高
				this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在执行采纳操作，请稍候。", "SouBidToolPlugin_12",
						"scm-sou-formplugin", new Object[0])));
				this.doPriceLowerOrHighestAdopt(false);
				this.getView().hideLoading();
				break;
			case "amounthighest": // 金额最高
				this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在执行采纳操作，请稍候。", "SouBidToolPlugin_12",
						"scm-sou-formplugin", new Object[0])));
				this.doAmountLowerOrHighest(false);
				this.getView().hideLoading();
				break;
			case "comparedetail":
				this.openCompareDetail();
				break;
			case "tobid":
				this.doToBid();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 去定标：已有定标单时按其状态提示，否则创建定标单
	 */
	private void doToBid() {
		// When an award bill already exists, status "A" asks before overwriting, "B" asks before
		// opening, and any other status only shows an error. The answers are handled in
		// confirmCallBack.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object bidbillid = customParams.get("bidbillid");
		SouBidToolService service = new SouBidToolService();
		DynamicObjectCollection bidBillData = service.getBidBillData(Long.parseLong(String.valueOf(bidbillid)));
		if(bidBillData.size() > 0) {
			DynamicObject bidBill = bidBillData.get(0);
			String billno = bidBill.getString("billno");
			if("A".equals(bidBill.getString("billstatus"))) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("saveBidBill", this);
				String msg = ResManager.loadKDString("该竞价单已存在保存状态的定标单，将覆盖原定标单，是否继续？", "SouBidToolPlugin_1",
						"scm-sou-formplugin", new Object[0]);
				this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				return;
			}
			if("B".equals(bidBill.getString("billstatus"))) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitBidBill", this);
				String msg = ResManager.loadKDString("该竞价单的定标单{0}已提交，是否打开？", "SouBidToolPlugin_2",
						"scm-sou-formplugin", new Object[]{billno});
				this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				return;
			}
			String msg = ResManager.loadKDString("该竞价单的定标单{0}已审核。", "SouBidToolPlugin_11",
					"scm-sou-formplugin", new Object[]{billno});
			this.getView().showErrorNotification(msg);
		}else {
			// Without an award, per-entry mode lists every material that has no "A" sub row,
			// joined by commas. If any are listed, creation waits for the "toBid" confirmation.
			Object quotemode = this.getModel().getValue("allquotemode");
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
			if(QUOTEMODE_ENTRY.equals(quotemode)) {
				StringBuilder materialNames = new StringBuilder();
				for(DynamicObject row : entrys) {
					boolean isQuoFlag = false;
					DynamicObjectCollection sunEntrys = row.getDynamicObjectCollection(SUBENTITY);
					for(DynamicObject subRow : sunEntrys) {
						if("A".equals(subRow.getString("bidresult"))) {
							isQuoFlag = true;
						}
					}
					if(! isQuoFlag) {
						materialNames.append(row.getString("materialnametext")).append(",");
					}
				}
				if(materialNames.length() > 0) {
					String materialName = materialNames.substring(0, materialNames.length() - 1);
					String msg = ResManager.loadKDString("物料{0}未选择中标供应商，是否继续？", "SouBidToolPlugin_7",
							"scm-sou-formplugin", new Object[]{materialName});
					this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new
							ConfirmCallBackListener("toBid", this));
					return;
				}
			}
			this.createBidBill();
		}
		
	}

	/**
	 * 创建定标单并打开
	 */
	private void createBidBill() {
		// The service builds the award from the current form data, and the first returned key is
		// opened for editing in a new main tab.
		SouBidToolService service = new SouBidToolService();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object bidbillid = customParams.get("bidbillid");
		List<Object> successPkIds = service.createBidBill(bidbillid, this.getModel().getDataEntity(true));
		this.getView().showForm(BillFormUtil.assembleShowBillFormParam("sou_bidaward", 
				ShowType.MainNewTabPage, OperationStatus.EDIT, Long.parseLong(String.valueOf(successPkIds.get(0))) , 
				new HashMap<>(), null));
	}

	/**
	 * 消息确认框的回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only Yes answers act. For overwrite and open, the award is read again here instead of
		// reusing the state doToBid saw, and it is handled by its current status.
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		if (result == MessageBoxResult.Yes) {
			if("saveBidBill".equals(callBackId) || "submitBidBill".equals(callBackId)) {
				DynamicObject bidBillDataInfo = this.getBidBillDataInfo();
				if(null == bidBillDataInfo) {
					String msg = ResManager.loadKDString("该竞价单的定标单不存在。", "SouBidToolPlugin_3",
							"scm-sou-formplugin", new Object[0]);
					this.getView().showErrorNotification(msg);
				}else {
					// A saved award is loaded in full and refilled from this form through the
					// service. The key it returns is what gets opened.
					if("A".equals(bidBillDataInfo.getString("billstatus"))) {
						long id = bidBillDataInfo.getLong("id");
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "sou_bidaward");
						SouBidToolService service = new SouBidToolService();
						FormShowParameter formShowParameter = this.getView().getFormShowParameter();
						Map<String, Object> customParams = formShowParameter.getCustomParams();
						Object bidbillid = customParams.get("bidbillid");
						List<Object> successPkIds = service.setBidInfoAndOpenForm(dynamicObject, this.getModel().getDataEntity(true), bidbillid);
						this.getView().showForm(BillFormUtil.assembleShowBillFormParam("sou_bidaward", 
								ShowType.MainNewTabPage, OperationStatus.EDIT, Long.parseLong(String.valueOf(successPkIds.get(0))) , 
								new HashMap<>(), null));
					}else {
						if("B".equals(bidBillDataInfo.getString("billstatus"))) {
							long id = bidBillDataInfo.getLong("id");
							this.getView().showForm(BillFormUtil.assembleShowBillFormParam("sou_bidaward", 
									ShowType.MainNewTabPage, OperationStatus.EDIT, id, 
									new HashMap<>(), null));
						}else {
							String msg = ResManager.loadKDString("该竞价单的定标单{0}已审核。", "SouBidToolPlugin_4",
									"scm-sou-formplugin", new Object[]{bidBillDataInfo.getString("billno")});
							this.getView().showErrorNotification(msg);
						}
					}
				}
			}
			if("toBid".equals(callBackId)) {
				this.createBidBill();
			}
			
		}
	}
	
	/**
	 * Returns the first award row the service finds for this bid, or null when there is none.
	 */
	private DynamicObject getBidBillDataInfo() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object bidbillid = customParams.get("bidbillid");
		SouBidToolService service = new SouBidToolService();
		DynamicObjectCollection bidBillData = service.getBidBillData(Long.parseLong(String.valueOf(bidbillid)));
		if(bidBillData.size() > 0) {
			return bidBillData.get(0);
		}
		return null;
	}
	
	/**
	 * 比较明细
	 */
	private void openCompareDetail() {
		// The bid id is passed on as a string under "billId" to a modal comparison page.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object bidbillid = customParams.get("bidbillid");
		Map<String,Object> paramMap = new HashMap<>(1);
		paramMap.put("billId", String.valueOf(bidbillid));
		OpenFormUtil.openDynamicPage(this.getView(), "sou_bidbill_comparedetail", ShowType.Modal, paramMap,null );
	}


	/**
	 * 按照金额最低采纳/金额最高采纳
	 * @param isAmountLower 是否金额最低
	 */
	private void doAmountLowerOrHighest(boolean isAmountLower) {
		// Whole-bill mode compares ENTITY_ALL rows, and per-entry mode compares suppliers within
		// each selected material row.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String allquotemode = dataEntity.getString("allquotemode");
		if(QUOTEMODE_ALL.equals(allquotemode)) {
			this.doAmountLowerOrHighestByAmountQuo(isAmountLower);
		}else {
			this.doAmountLowerOrHighestByEntryQuo(isAmountLower);
		}
		
	}

	/**
	 * 全单报价时采纳
	 * @param isAmountLower 是否金额最低
	 */
	private void doAmountLowerOrHighestByAmountQuo(boolean isAmountLower) {
		
		// The first row's amount seeds the search, and a row strictly lower (or higher) takes
		// over. The amount compared is tax-included, or tax-excluded when alltaxtype is "2".
		// Example: 500, 400, 450 with lowest picks row 1.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String alltaxtype = dataEntity.getString("alltaxtype");
		DynamicObjectCollection allEntrys = dataEntity.getDynamicObjectCollection(ENTITY_ALL);
		BigDecimal quoAmount = BigDecimal.ZERO;
		Date quoDate  = new Date();
		if(allEntrys.size() > 0) {
			quoAmount = allEntrys.get(0).getBigDecimal("allquotaxamount");
			if("2".equals(alltaxtype)) {
				quoAmount = allEntrys.get(0).getBigDecimal("allquoamount");
			}
			quoDate = allEntrys.get(0).getDate("allquodate");
		}
		int bidIndex = 0;
		int index = 0;
		for(DynamicObject row : allEntrys) {
			BigDecimal allquotaxamount = row.getBigDecimal("allquotaxamount");
			if("2".equals(alltaxtype)) {
				allquotaxamount = row.getBigDecimal("allquoamount");
			}
			if(isAmountLower) {
				if(quoAmount.compareTo(allquotaxamount) >= 0) {
					if(quoAmount.compareTo(allquotaxamount) == 0) {
						if(quoDate.after(row.getDate("allquodate"))) {
							quoAmount = allquotaxamount;
							bidIndex = index;
						}
					}else {
						quoAmount = allquotaxamount;
						bidIndex = index;
					}
				}
			}else {
				if(quoAmount.compareTo(allquotaxamount) <= 0) {
					if(quoAmount.compareTo(allquotaxamount) == 0) {
						if(quoDate.after(row.getDate("allquodate"))) {
							quoAmount = allquotaxamount;
							bidIndex = index;
						}
					}else {
						quoAmount = allquotaxamount;
						bidIndex = index;
					}
				}
			}
			
			index++;
		}
		// The winning row gets "A" with a 100 percent rate and every other row gets "B" with 0, so
		// the rates total 100 as checkToBid requires.
		index  = 0;
		for(DynamicObject row : allEntrys) {
			if(bidIndex == index) {
				this.getModel().setValue("allquoresult", "A", index);
				this.getModel().setValue("allbidrate", new BigDecimal("100"), index);
			}else {
				this.getModel().setValue("allquoresult", "B", index);
				this.getModel().setValue("allbidrate", BigDecimal.ZERO, index);
			}
			index++;
		}
		
		
		
	}

	/**
	 * 分录报价时，金额采纳
	 * @param isAmountLower 是否金额最低
	 */
	private void doAmountLowerOrHighestByEntryQuo(boolean isAmountLower) {
		// For each selected material row, each supplier's amount is the row quantity times its
		// quoted price, summed over that supplier's sub rows. Example: quantity 10 at 12 and 11
		// gives 120 and 110, so lowest picks the second supplier.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String alltaxtype = dataEntity.getString("alltaxtype");
		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
		EntryGrid entryGrid = this.getControl(ENTITY);
		int[] selectRows = entryGrid.getSelectRows();
		for(int index : selectRows) {
			Map<Long,BigDecimal> supplierAmountMap = new HashMap<>(16);
			Map<Long,Date> supplierDateMap = new HashMap<>(16);
			DynamicObject row = entrys.get(index);
			// 分录金额求和
			DynamicObjectCollection subEntrys = row.getDynamicObjectCollection(SUBENTITY);
			for(DynamicObject subRow : subEntrys) {
				long supplierId = subRow.getLong("supplier.id");
				BigDecimal price = subRow.getBigDecimal("quotaxprice");
				BigDecimal qty = row.getBigDecimal("qty");
				if("2".equals(alltaxtype)) {
					price = subRow.getBigDecimal("quoprice");
				}
				BigDecimal amount = qty.multiply(price);
				BigDecimal sumAmount = BigDecimal.ZERO;
				if(null != supplierAmountMap.get(supplierId)) {
					sumAmount = supplierAmountMap.get(supplierId);
				}
				sumAmount = sumAmount.add(amount);
				supplierAmountMap.put(supplierId, sumAmount);
				supplierDateMap.put(supplierId, subRow.getDate("quodate"));
			}
			// The first supplier the map yields seeds the search. On an equal amount, the supplier
			// with the earlier quote date takes over when both dates are present.
			long bidSupplierId = 0;
			BigDecimal srcAmount = null;
			Date bidDate = null;
			for(Map.Entry<Long, BigDecimal> entry : supplierAmountMap.entrySet()) {
				long supplierId = entry.getKey();
				BigDecimal amount = entry.getValue();
				Date quoDate = supplierDateMap.get(supplierId);
				if(srcAmount == null) {
					srcAmount = amount;
			
					bidSupplierId = supplierId;
					bidDate = quoDate;
					continue;
				}
				if(isAmountLower) {
					if(srcAmount.compareTo(amount) > 0) {
						srcAmount = amount;
						bidSupplierId = supplierId;
						bidDate = quoDate;
					}else {
						if(srcAmount.compareTo(amount) == 0) {
							if(bidDate != null && quoDate != null && bidDate.after(quoDate)) {
								bidSupplierId = supplierId;
								bidDate = quoDate;
							}
						}
					}
				}else {
					if(srcAmount.compareTo(amount) < 0) {
						srcAmount = amount;
						bidSupplierId = supplierId;
						bidDate = quoDate;
					}else {
						if(srcAmount.compareTo(amount) == 0) {
							if(bidDate != null && quoDate != null && bidDate.after(quoDate)) {
								bidSupplierId = supplierId;
								bidDate = quoDate;
							}
						}
					}
				}
			}

			// Every sub row of the winning supplier gets "A" and the material's full quantity.
			// Other sub rows get "B", and their quantity is left as it is.
			int subRowIndex  = 0;
			for(DynamicObject subRow : subEntrys) {
			    long supplierId = subRow.getLong("supplier.id");
			    if(supplierId == bidSupplierId) {
			    	this.getModel().setValue("bidresult", "A", subRowIndex, index);
			    	this.getModel().setValue("bidqty", row.getBigDecimal("qty"), subRowIndex, index);
			    }else {
			    	this.getModel().setValue("bidresult", "B", subRowIndex, index);
			    }
			    subRowIndex ++;
			}
		}
	}

	/**
	 * 按照价格最低采纳/价格最高采纳
	 * @param isPriceLower 是否价格最低
	 */
	private void doPriceLowerOrHighestAdopt(boolean isPriceLower) {
		// For each selected material row, the sub row at the returned index wins with the full
		// material quantity, and every other sub row is marked "B".
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String alltaxtype = dataEntity.getString("alltaxtype");
		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
		EntryGrid entryGrid = this.getControl(ENTITY);
		int[] selectRows = entryGrid.getSelectRows();
		for(int index : selectRows) {
			DynamicObject row = entrys.get(index);
			DynamicObjectCollection subEntrys = row.getDynamicObjectCollection(SUBENTITY);
			int priceLowerOrHighestIndex = this.getPriceLowerOrHighestIndex(subEntrys, alltaxtype,isPriceLower);
			int subRowIndex  = 0;
			for(DynamicObject subRow : subEntrys) {
			    if(priceLowerOrHighestIndex == subRowIndex) {
			    	this.getModel().setValue("bidresult", "A", subRowIndex, index);
			    	this.getModel().setValue("bidqty", row.getBigDecimal("qty"), priceLowerOrHighestIndex, index);
			    }else {
			    	this.getModel().setValue("bidresult", "B", subRowIndex, index);
			    }
			    subRowIndex ++;
			}
		}
		
	}
	
	/**
	 * 获取价格最高/低的供应商对应的索引
	 * @param subEntrys 报价子分录
	 * @param alltaxtype 计税类型
	 * @param isPriceLower 是否价格最低
	 * @return 子分录索引
	 */
	private int getPriceLowerOrHighestIndex(DynamicObjectCollection subEntrys, String alltaxtype,boolean isPriceLower) {
		
		// Starts from the first sub row's price, tax-excluded when alltaxtype is "2", and returns
		// the index of the strictly lower or higher price. An empty collection returns 0, so the
		// loop in the caller marks nothing.
		BigDecimal price = BigDecimal.ZERO;
		int lowerIndex = 0;
		Date lowerDate = new Date();
		
		if(subEntrys.size() > 0) {
			if("2".equals(alltaxtype)) {
				price = subEntrys.get(0).getBigDecimal("quoprice");
			}else {
				price = subEntrys.get(0).getBigDecimal("quotaxprice");
			}
			lowerDate= subEntrys.get(0).getDate("quodate");
		}
		int subRowIndex = 0;
		
		for(DynamicObject subRow : subEntrys) {
			BigDecimal quoprice = BigDecimal.ZERO;
			if("2".equals(alltaxtype)) {
				quoprice = subRow.getBigDecimal("quoprice");
			}else {
				quoprice = subRow.getBigDecimal("quotaxprice");
			}
			if(isPriceLower) {
				if(price.compareTo(quoprice) >= 0) {
					if(price.compareTo(quoprice) == 0) {
						if(lowerDate.after(subRow.getDate("quodate"))) {
							price = quoprice;
							lowerIndex = subRowIndex;
						}
					}else {
						price = quoprice;
						lowerIndex = subRowIndex;
					}
				}
			}else {
				if(price.compareTo(quoprice) <= 0) {
					if(price.compareTo(quoprice) == 0) {
						if(lowerDate.after(subRow.getDate("quodate"))) {
							price = quoprice;
							lowerIndex = subRowIndex;
						}
					}else {
						price = quoprice;
						lowerIndex = subRowIndex;
					}
				}
			}
			subRowIndex++;
		}
		return lowerIndex;
	}

	/**
	 * The dialog is opened non-modally with the operation key as its callback id, so
	 * closedCallBack can tell which adoption returned.
	 */
	private void toadoptByActionType() {
		Map<String,Object> paramMap = this.getAdoptParam();
		paramMap.put("adoptsuppliertype", "adoptmultsupplier");
		this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("sou_batchbid", paramMap, new CloseCallBack(this, "adoptmultsupplier"), ShowType.NonModal));
	}

	/**
	 * 全单采纳
	 */
	private void toadopt() {
		// Same dialog as multi-supplier adoption. Only adoptsuppliertype and the callback id
		// differ.
		Map<String,Object> paramMap = this.getAdoptParam();
		paramMap.put("adoptsuppliertype", "allbilladopt");
		this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("sou_batchbid", paramMap, new CloseCallBack(this, "allbilladopt"), ShowType.NonModal));
	}

	/**
	 * Builds the dialog parameters: each supplier's total quoted amount and the set of suppliers
	 * eligible to win, both as JSON strings, plus the bid id under "soubid".
	 */
	private Map<String,Object> getAdoptParam() {
		Object allquotemode = this.getModel().getValue("allquotemode");
		Object alltaxtype = this.getModel().getValue("alltaxtype");
		Map<Long,BigDecimal> supplierQuoAmountMap = new HashMap<>(16);
		Set<Long> quoSupplierIds = new HashSet<>(16);
		
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
		
		// In per-entry mode only selected rows count. A supplier with any sub row lacking a date
		// or supplier is dropped from the eligible set. Example: a supplier quoting row one but
		// not row two is not eligible, though its row-one amount stays in the amount map.
		if(QUOTEMODE_ENTRY.equals(allquotemode)) {
			Set<Long> allSupplierIds = new HashSet<>(16);
			Set<Long> noQuoSupplierIds = new HashSet<>(16);
			EntryGrid entryGrid = this.getControl(ENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			for(int index : selectRows) {
				DynamicObject row = entrys.get(index);
				DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection(SUBENTITY);
				for(DynamicObject subRow : subEntryRows) {
					if(null == subRow.getDate("quodate") || null == subRow.getDynamicObject("supplier")) {
						// 从下级分录找出未报价的供应商
						noQuoSupplierIds.add(subRow.getLong("supplier.id"));
					}else {
						long supplierId = subRow.getLong("supplier.id");
						BigDecimal quoAmount = BigDecimal.ZERO;
						if(null != supplierQuoAmountMap.get(supplierId)) {
							// 供应商已存在
							quoAmount = supplierQuoAmountMap.get(supplierId);
						}
						// 汇总含税金额
						BigDecimal qty = row.getBigDecimal("qty");
						BigDecimal quotaxprice = subRow.getBigDecimal("quotaxprice");
						if("2".equals(alltaxtype)) {
							quotaxprice = subRow.getBigDecimal("quoprice");
						}
						quoAmount = quoAmount.add(qty.multiply(quotaxprice));
						supplierQuoAmountMap.put(supplierId, quoAmount);
					}
					allSupplierIds.add(subRow.getLong("supplier.id"));
				}
			}
			allSupplierIds.removeAll(noQuoSupplierIds);
			quoSupplierIds =  allSupplierIds;
		}else {
			// Whole-bill mode counts rows that have both a quote date and a supplier, adding each
			// amount to that supplier's total.
			DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection(ENTITY_ALL);
			for(DynamicObject row : entryentity) {
				if(null == row.getDate("allquodate") || null == row.getDynamicObject("allsupplier")) {
					continue;
				}else {
					long supplierId = row.getLong("allsupplier.id");
					BigDecimal quoAmount = BigDecimal.ZERO;
					if(null != supplierQuoAmountMap.get(supplierId)) {
						// 供应商已存在
						quoAmount = supplierQuoAmountMap.get(supplierId);
					}
					BigDecimal allquotaxamount = row.getBigDecimal("allquotaxamount");
					if("2".equals(alltaxtype)) {
						allquotaxamount = row.getBigDecimal("allquoamount");
					}
					quoAmount = quoAmount.add(allquotaxamount);
					supplierQuoAmountMap.put(supplierId, quoAmount);
					quoSupplierIds.add(supplierId);
				}
			}
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object bidbillid = customParams.get("bidbillid");
		Map<String,Object> paramMap = new HashMap<>();
		paramMap.put("soubid", bidbillid);
		paramMap.put("supplierQuoAmountMap", SerializationUtils.toJsonString(supplierQuoAmountMap));
		paramMap.put("quoSupplierIds", SerializationUtils.toJsonString(quoSupplierIds));
		return paramMap;
	}

	/**
	 * 采纳相关的操作校验
	 * @param args 操作事件参数
	 */
	private void checkAdopt(BeforeDoOperationEventArgs args) {
		// Only per-entry mode needs selected material rows, since adoption there acts on the
		// selection. Whole-bill mode acts on every ENTITY_ALL row.
		EntryGrid entryGrid = this.getControl(ENTITY);
		int[] selectRows = entryGrid.getSelectRows();
		Object allquotemode = this.getModel().getValue("allquotemode");
		if(QUOTEMODE_ENTRY.equals(allquotemode)) {
			if(selectRows.length == 0) {
				String msg = ResManager.loadKDString("请选择所要定标的物料。", "SouBidToolPlugin_0",
						"scm-sou-formplugin", new Object[0]);
				this.getView().showErrorNotification(msg);
				args.setCancel(true);
			}
		}
		
	}
	
	/**
	 * 弹框回调的监听
	 * @param closedCallBackEvent 关闭弹框事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Only the two adoption dialogs are handled. A return that is not a map, or is an empty
		// map, leaves the form unchanged.
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		switch (actionId) {
		case "allbilladopt":
		case "adoptmultsupplier":
			if(returnData instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> dataMap = (Map<String, Object>) returnData;
				if(dataMap.size() == 0)
					return;
				this.billAdopSupplier(dataMap);
				return;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 拆单采纳供应商，更新中标比例/数量
	 * @param dataMap 弹框页面的数据信息
	 */
	@SuppressWarnings("unchecked")
	private void billAdopSupplier(Map<String, Object> dataMap){
		// "supplierWindRateMap" maps supplier id strings to rate percentages. In per-entry mode a
		// sub row's bid quantity is the material quantity times the rate over 100. Example:
		// quantity 10 at "30" gives 3.
		String supplierParam = String.valueOf(dataMap.get("supplierWindRateMap"));
		if(null != supplierParam) {
			Map<String,String> confirmWindRateMap = (Map<String, String>) SerializationUtils.fromJsonString(supplierParam, Map.class);
			Object allquotemode = this.getModel().getValue("allquotemode");
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(ENTITY);
			if(QUOTEMODE_ENTRY.equals(allquotemode)) {
				EntryGrid entryGrid = this.getControl(ENTITY);
				int[] selectRows = entryGrid.getSelectRows();
				for(int index : selectRows) {
					DynamicObject row = entrys.get(index);
					DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection(SUBENTITY);
					int subRowindex = 0;
					for(DynamicObject subRow : subEntryRows) {
						// Sub rows with no quote become "B". Suppliers missing from the returned
						// map are skipped, so their existing result and quantity stay.
						if(null == subRow.getDate("quodate") || null == subRow.getDynamicObject("supplier")) {
							this.getModel().setValue("bidresult", "B", subRowindex, index);
						}else {
							String supplierId = subRow.getString("supplier.id");
							BigDecimal qty = row.getBigDecimal("qty");
							String winrate = confirmWindRateMap.get(supplierId);
							if(StringUtils.isEmpty(winrate)) {
								subRowindex++;
								continue;
							}
							
							BigDecimal winQty = qty.multiply(new BigDecimal(winrate)).divide(new BigDecimal(100));
							this.getModel().setValue("bidqty", winQty, subRowindex, index);
							this.getModel().setValue("bidresult", "A", subRowindex, index);
						}
						subRowindex++;
					}
				}
			}else {
				// The seq field is one-based, so seq - 1 gives the model row index. Unquoted rows
				// and suppliers without a returned rate become "B" with a zero rate.
				DynamicObjectCollection entryentityAll = dataEntity.getDynamicObjectCollection(ENTITY_ALL);
				for(DynamicObject row : entryentityAll) {
					if(null == row.getDate("allquodate") || null == row.getDynamicObject("allsupplier")) {
						this.getModel().setValue("allquoresult", "B", row.getInt("seq") - 1);
						this.getModel().setValue("allbidrate", BigDecimal.ZERO, row.getInt("seq") - 1);
						continue;
					}else {
						String supplierId = row.getString("allsupplier.id");
						String winrate = confirmWindRateMap.get(supplierId);
						if(! StringUtils.isEmpty(winrate)) {
							this.getModel().setValue("allquoresult", "A", row.getInt("seq") - 1);
							this.getModel().setValue("allbidrate", new BigDecimal(winrate), row.getInt("seq") - 1);
						}else {
							this.getModel().setValue("allquoresult", "B", row.getInt("seq") - 1);
							this.getModel().setValue("allbidrate", BigDecimal.ZERO, row.getInt("seq") - 1);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void tabSelected(TabSelectEvent evt) {
		// The history tabs record themselves in "currpage", which row clicks and comparescope
		// changes read. The summary tab is rebuilt on each selection and does not change
		// "currpage".
		String tabKey = evt.getTabKey();
		if(tabKey.equals("bditab")) {
			this.initEntryBid();
			this.getPageCache().put("currpage", "bditab");
		}
		if(tabKey.equals("ordertab")) {
			this.initEntryOrder();
			this.getPageCache().put("currpage", "ordertab");
		}
		if(tabKey.equals("tabpageap_sum")) {
			this.initEntrySum();
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Clicks on the material grid store the row under the key of the current history tab and
		// reload that tab. initEntryBid and initEntryOrder use the stored row in place of the grid
		// selection.
		EntryGrid grid = (EntryGrid) evt.getSource();
		String entryKey = grid.getKey();
		int rowIndex = evt.getRow();
		if(ENTITY.equals(entryKey)) {
			String currpage = this.getPageCache().get("currpage");
			if("bditab".equals(currpage)) {
				this.getPageCache().put("currbidindex", String.valueOf(rowIndex));
				this.initEntryBid();
			}
			if("ordertab".equals(currpage)) {
				this.getPageCache().put("currorderindex", String.valueOf(rowIndex));
				this.initEntryOrder();
			}
		}
		
	}
	
	/**
	 * 关闭前解锁
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Releases the "dowin" mutex on "sou_bidbill", keyed by this form's bid id as a string.
		super.beforeClosed(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Object bidbillid = customParams.get("bidbillid");
		MutexHelper.release("sou_bidbill", "dowin", String.valueOf(bidbillid));
	}

}
