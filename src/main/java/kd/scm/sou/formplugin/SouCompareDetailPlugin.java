/*
 * Builds the inquiry comparison detail page from the inquiry number passed in the form's custom
 * parameter "inquiryno". When new data is created, it queries audited quotes and the inquiry,
 * shows or hides the cost tab, and finds the highest and lowest supplier totals. It also fills two
 * configurable tables, quotes and suppliers, through PbdTableFactory handlers into custom
 * controls. When cost items are enabled, it builds a material drop-down, caches each material's
 * number, model and cost model in the page cache, and embeds the cost comparison form in a
 * container. Changing the material reads that cache and embeds the form again, and custom control
 * events reload table data or export both tables to Excel.
 */
package kd.scm.sou.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.tableconfig.IPbdDataHandle;
import kd.scm.common.tableconfig.PbdTableConfigExporter;
import kd.scm.common.tableconfig.PbdTableFactory;
import kd.scm.common.tableconfig.TableContext;
import kd.scm.common.tableconfig.TableResult;

/**
 * 询比价比价明细页
 */
public class SouCompareDetailPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Values of the inquiry's adoptrule: rules 2 and 4 read each quote's sumamount and relabel the
     * totals, rules 1 and 3 read sumtaxamount, and any other value leaves every supplier total at
     * zero.
     */
    private static final String ADOPT_RULE_1 = "1";
    private static final String ADOPT_RULE_2 = "2";
    private static final String ADOPT_RULE_3 = "3";
    private static final String ADOPT_RULE_4 = "4";

    @Override
    public void registerListener(EventObject e) {
        // The tab container with key "tabap" must be on the form; registering this plugin is what
        // routes its tab selections to tabSelected.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // 处理签页选中事件
        String subTabKey = event.getTabKey();
        if ("costlisttab".equals(subTabKey)) {
        }
    }

    /**
     * 加载页面默认数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Both queries return null when the "inquiryno" parameter is absent, and every method they
        // are passed to checks for null or emptiness first.
        DynamicObjectCollection quoteCols = getSouQuote();
        DynamicObjectCollection inquiryCollection = this.getSouInquirySupplier();
        DynamicObject inquiryDyn = null;
        if (inquiryCollection != null && inquiryCollection.size() > 0) {
            // The supplier query returns one flattened row per supplier entry, and header fields
            // such as adoptrule and enablecostitem are read from the first row.
            inquiryDyn = inquiryCollection.get(0);
        }
        this.setTabVisible(inquiryDyn);
        this.setMaxAndMinSup(quoteCols, inquiryDyn);

        // Passing null params makes the table loaders create a fresh parameter map.
        this.setPurlistData(null, inquiryDyn);
        this.setSupplierData(null, inquiryCollection);
        // 加载询价比较费用页面
        this.loadCostDetail(quoteCols);
    }

    // 加载询价比较费用页面
    private void loadCostDetail(DynamicObjectCollection quoteCols) {
        // Returns without embedding the cost form when there is no audited quote, no inquiry
        // material with a cost model, or cost items are disabled.
        if (quoteCols == null || quoteCols.size() == 0 || quoteCols.get(0) == null) {
            // 无报价单
            return;
        }
        DynamicObjectCollection inquiryCollection = this.getSouInquiryMaterial();
        if (inquiryCollection == null || inquiryCollection.size() == 0 || inquiryCollection.get(0) == null) {
            // 无询价单
            return;
        }
        DynamicObject inquiryDyn = inquiryCollection.get(0);
        if (!inquiryDyn.getBoolean("enablecostitem")) {
            // 未启用成本比较
            return;
        }
        List<String> inquiryEntryids = new ArrayList<>();
        // The key is the entry's source entry id when it has one, otherwise its own id.
        // setMaterialItems uses the same rule, so this key equals the drop-down value, and
        // getQuoteEntryids matches it against each quote row's materialentry.srcentryid.
        if (inquiryDyn.getLong("materialentry.costmodel") != 0) {
            // 组装询价单物料ids
            if (StringUtils.isEmpty(inquiryDyn.getString("materialentry.srcentryid"))) {
                inquiryEntryids.add(inquiryDyn.get("materialentry.id").toString());
            } else {
                inquiryEntryids.add(inquiryDyn.getString("materialentry.srcentryid"));
            }
        }
        List<String> quoteEntryids = null;
        String cursrcEntryid = null;
        // Picks the first key that has at least one quote entry. If none matches, cursrcEntryid
        // stays null and quoteEntryids holds the last, empty, result, so the form opens without
        // cost quote ids.
        for (String srcEntryid : inquiryEntryids) {
            quoteEntryids = getQuoteEntryids(srcEntryid, quoteCols);
            if (quoteEntryids.size() > 0) {
                cursrcEntryid = srcEntryid;
                break;
            }
        }
        // 设置多物料下拉选项
        String costmodelid = this.setMaterialItems(cursrcEntryid, inquiryCollection);
        this.showspread(quoteEntryids, costmodelid);

    }

    /**
     * Resolves quote entry ids to cost quote bill ids and opens pbd_costbillcompare inside the
     * "spreadlap" container. The cost model id is passed even when it is null, while costquobills
     * is passed only when at least one bill was found.
     */
    private void showspread(List<String> quoteEntryids, String costmodelid) {
        // 获取物料下的多个对应报价单费用主表ids
        List<Long> costquobills = new ArrayList<>();
        if (quoteEntryids != null && quoteEntryids.size() > 0) {
            // The ids are string forms of the quote entry ids. Several cost quote bills can belong
            // to the same entries, and each of them is collected.
            QFilter entryfilter = new QFilter("quobillentryid", "in", quoteEntryids);
            DynamicObjectCollection cols = QueryServiceHelper.query("pbd_costquobill", "id,costmodel.id",
                    new QFilter[]{entryfilter});
            cols.forEach(entry -> costquobills.add(entry.getLong("id")));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbd_costbillcompare");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("spreadlap");// 父容器的key
        // Records this page's form id as the parent of the embedded comparison form.
        parameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        if (costquobills.size() > 0) {
            parameter.setCustomParam("costquobills", costquobills);
        }
        parameter.setCustomParam("costmodelid", costmodelid);
        this.getView().showForm(parameter);

    }

    /**
     * Scans every quote row and keeps the entry ids whose source entry id equals srcEntryid. For
     * example, key "1001" with quote rows (srcentryid 1001, id 5), (1001, 6) and (1002, 7) gives
     * ["5", "6"].
     */
    private List<String> getQuoteEntryids(String srcEntryid, DynamicObjectCollection quoteCols) {
        List<String> quoteEntryids = new ArrayList<>();
        for (DynamicObject quote : quoteCols) {
            // Calling equals on srcEntryid means a quote row with no source entry id simply does
            // not match, while srcEntryid itself must be non-null.
            if (srcEntryid.equals(quote.getString("materialentry.srcentryid"))) {
                // 组装报价单物料ids
                quoteEntryids.add(quote.get("materialentry.id").toString());
            }
        }
        return quoteEntryids;
    }

    /**
     * 设置tab签页是否显示
     */
    private void setTabVisible(DynamicObject inquiryDyn) {
        // Without an inquiry row, the tab keeps whatever visibility the form defines.
        if (inquiryDyn == null) {
            return;
        }
        if (inquiryDyn.getBoolean("enablecostitem")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"costlisttab"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"costlisttab"});
        }
    }

    /**
     * 获取报价单信息
     *
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection getSouQuote() {
        // Only quotes for this inquiry number in bill status C are read, restricted to material
        // entries in entry status A.
        String inquiryno = (String) this.getView().getFormShowParameter().getCustomParam("inquiryno");
        if (inquiryno == null) {
            return null;
        }
        QFilter qFilter = new QFilter("inquiryno", "=", inquiryno);
        qFilter.and(new QFilter("materialentry.entrystatus", "=", "A"));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        String orderby = "auditdate desc";
        String selector = "id,auditdate,curr,totalinquiry,sumtaxamount,billdate,sumamount,supplier,supplier.name,materialentry.srcentryid,materialentry.id";
        // Rows come back flattened, one per material entry, latest audit date first.
        return QueryServiceHelper.query("sou_quote", selector, qFilter.toArray(), orderby);
    }

    /**
     * 获取询价供应商维度的数据
     *
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection getSouInquirySupplier() {
        String inquiryno = (String) this.getView().getFormShowParameter().getCustomParam("inquiryno");
        if (inquiryno == null) {
            return null;
        }
        // The selector includes the supplier entry field, so each supplier on the inquiry yields
        // its own row.
        String selector = "id,adoptrule,enablecostitem,entryentity.supplier";
        DynamicObjectCollection inquiryCollection = QueryServiceHelper.query("sou_inquiry", selector,
                new QFilter("billno", "=", inquiryno).toArray());
        return inquiryCollection;
    }

    /**
     * 获取获取询价物料维度的数据
     *
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection getSouInquiryMaterial() {
        String inquiryno = (String) this.getView().getFormShowParameter().getCustomParam("inquiryno");
        if (inquiryno == null) {
            return null;
        }
        String selector = "id,adoptrule,enablecostitem,materialentry.id,materialentry.srcentryid,materialentry.costmodel,materialentry.material,"
                + "materialentry.materialnametext,materialentry.material.name,materialentry.material.number,materialentry.material.modelnum";
        // Material entries without a cost model are filtered out, so an inquiry whose materials
        // have no cost model yields an empty collection and loadCostDetail stops.
        DynamicObjectCollection inquiryCollection = QueryServiceHelper.query("sou_inquiry", selector,
                new QFilter[]{new QFilter("billno", "=", inquiryno),
                        new QFilter("materialentry.costmodel.id", "!=", 0L)});
        return inquiryCollection;
    }

    /**
     * 设置最高最低报价供应商
     */
    private void setMaxAndMinSup(DynamicObjectCollection cols, DynamicObject inquiryDyn) {
        if (inquiryDyn == null) {
            return;
        }
        if (cols == null || cols.isEmpty()) {
            return;
        }
        // Because rows are sorted by audit date descending, the currency and the totalinquiry flag
        // come from the latest audited quote.
        DynamicObject souQuote = cols.get(0);
        // 未启用总价比较时，不显示总价比较面板
        if (!souQuote.getBoolean("totalinquiry")) {
            // Hides both total panels and returns before the max and min fields or supplier labels
            // are filled.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap12"});
            return;
        }
        // 设置币别
        this.getModel().setValue("currency", souQuote.getLong("curr"));
        String adoptrule = inquiryDyn.getString("adoptrule");
        // Under rules 2 and 4 all four total captions are replaced by the same pair of resource
        // strings, matching the sumamount figures used below.
        if (ADOPT_RULE_2.equals(adoptrule) || ADOPT_RULE_4.equals(adoptrule)) {
            Label minSumPrice = this.getView().getControl("labelap");
            if (null != minSumPrice) {
                minSumPrice.setText(ResManager.loadKDString("最低报价总计：", "SouCompareDetailPlugin_0",
                        "scm-sou-formplugin", new Object[0]));
            }
            Label maxSumPrice = this.getView().getControl("labelap1");
            if (null != maxSumPrice) {
                maxSumPrice.setText(ResManager.loadKDString("最高报价总计：", "SouCompareDetailPlugin_1",
                        "scm-sou-formplugin", new Object[0]));
            }
            Label minSumPrice4 = this.getView().getControl("labelap4");
            if (null != minSumPrice4) {
                minSumPrice4.setText(ResManager.loadKDString("最低报价总计：", "SouCompareDetailPlugin_0",
                        "scm-sou-formplugin", new Object[0]));
            }
            Label maxSumPrice41 = this.getView().getControl("labelap41");
            if (null != maxSumPrice41) {
                maxSumPrice41.setText(ResManager.loadKDString("最高报价总计：", "SouCompareDetailPlugin_1",
                        "scm-sou-formplugin", new Object[0]));
            }
        }
        // minVal starts as null so the first supplier seeds the minimum, while maxVal starts at
        // zero. For example, supplier totals 120, 90 and 150 give max 150 and min 90: 120 seeds
        // both, 90 lowers the min, and 150 raises the max.
        BigDecimal minVal = null;
        BigDecimal maxVal = BigDecimal.ZERO;
        String maxSupName = "";
        String minSupName = "";
        // 获取价格最高最低供应商
        Set<Long> supIds = new HashSet<>(8);
        for (DynamicObject col : cols) {
            String supName = col.getString("supplier.name");
            Long supId = col.getLong("supplier");
            // The query returns one row for each matching material entry, so a quote with three
            // entries appears three times. Rows come ordered by auditdate descending, so only each
            // supplier's latest audited quote counts. For example, supplier A with totals 100
            // (audited first) and 80 is compared as 80.
            if (supIds.contains(supId)) {
                // 一个供应商只获取一个报价单最高最低价
                continue;
            }
            supIds.add(supId);
            // 根据不同评标规则，获取供应商数据
            BigDecimal sumPrice = BigDecimal.ZERO;
            if (ADOPT_RULE_2.equals(adoptrule) || ADOPT_RULE_4.equals(adoptrule)) {
                if (col.getBigDecimal("sumamount") != null) {
                    sumPrice = col.getBigDecimal("sumamount");
                }
            } else if (ADOPT_RULE_1.equals(adoptrule) || ADOPT_RULE_3.equals(adoptrule)) {
                if (col.getBigDecimal("sumtaxamount") != null) {
                    sumPrice = col.getBigDecimal("sumtaxamount");
                }
            }

            // 赋值最高供应商
            if (maxVal.compareTo(sumPrice) < 0) {
                maxVal = sumPrice;
                maxSupName = supName;
            }
            // 赋值最低供应商
            if (null == minVal) {
                minVal = sumPrice;
                minSupName = supName;
                continue;
            }
            if (minVal.compareTo(sumPrice) > 0) {
                minVal = sumPrice;
                minSupName = supName;
            }
        }

        // The same max and min values go to both field pairs, and below the supplier names go to
        // both label pairs, so the two panels show the same result.
        this.getModel().setValue("maxtaxamt", maxVal);
        this.getModel().setValue("mintaxamt", minVal);
        this.getModel().setValue("maxtaxamt1", maxVal);
        this.getModel().setValue("mintaxamt1", minVal);

        Label maxSupLable = this.getView().getControl("maxsup");
        if (null != maxSupLable) {
            maxSupLable.setText(maxSupName);
        }
        Label minSupLable = this.getView().getControl("minsup");
        if (null != minSupLable) {
            minSupLable.setText(minSupName);
        }

        Label maxSupLable1 = this.getView().getControl("maxsup1");
        if (null != maxSupLable1) {
            maxSupLable1.setText(maxSupName);
        }

        Label minSupLable1 = this.getView().getControl("minsup1");
        if (null != minSupLable1) {
            minSupLable1.setText(minSupName);
        }
    }

    /**
     * 设置用户配置的业务表格数据
     */
    private void setPurlistData(Map<String, Object> params, DynamicObject inquiryDyn) {
        // When the custom control's table result reports failure, the control is left with its
        // previous data.
        if (inquiryDyn == null) {
            return;
        }
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        TableResult<String> result = this.loadPurlistData(params, inquiryDyn);
        if (result.getStatus()) {
            customcontrol.setData(result.getResult());
        }
    }

    /**
     * 构建数据集合
     *
     * @return TableResult<String>
     */
    private TableResult<String> loadPurlistData(Map<String, Object> params, DynamicObject inquiryDyn) {
        // The caller's params map is changed in place: adoptrule and appId are added, and the same
        // map serves as both the table parameters and the user configuration parameters.
        TableContext context = new TableContext();
        String inquiryno = (String) this.getView().getFormShowParameter().getCustomParam("inquiryno");
        if (inquiryDyn == null) {
            // Falls back to a single lookup of the inquiry by bill number when no inquiry row was
            // supplied.
            inquiryDyn = QueryServiceHelper.queryOne("sou_inquiry", "id,adoptrule",
                    new QFilter("billno", "=", inquiryno).toArray());
        }
        String adoptrule = inquiryDyn.getString("adoptrule");
        // 配置表信息（入参扩展）
        if (params == null) {
            params = new HashMap<>(8);
        }
        params.put("adoptrule", adoptrule);
        params.put("appId", "sou");
        context.setParams(params);

        // 用户配置表信息(入参扩展）
        context.setUserConfigParams(params);

        // 实体（必须）
        context.setEntityKey("sou_quote");
        // 过滤条件
        QFilter qFilter = new QFilter("inquiryno", "=", inquiryno);
        // Uses the same bill and entry status filter as getSouQuote, so the table shows the same
        // quote rows that drive the max and min totals.
        qFilter.and(new QFilter("materialentry.entrystatus", "=", "A"));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        context.setDataFilter(qFilter);
        // 构建参数
        IPbdDataHandle handle = PbdTableFactory.getHandle(context);
        return handle.handle(context);
    }

    /**
     * 构建供应商数据集合
     *
     * @return TableResult<String>
     */
    private TableResult<String> loadSupplierData(Map<String, Object> params,
                                                 DynamicObjectCollection supplierCollection) {
        // The supplier table uses whichever supplier entity getDefaultEntity selects, restricted
        // to the suppliers on the inquiry.
        TableContext context = new TableContext();
        // 配置表信息（入参扩展）
        if (params == null) {
            params = new HashMap<>(8);
        }
        params.put("appId", "sou");
        context.setParams(params);

        // 用户配置表信息(入参扩展）
        context.setUserConfigParams(params);

        // 实体（必须）
        String entityKey = this.getDefaultEntity();
        context.setEntityKey(entityKey);

        Set<Long> supplierIds = new HashSet<>(8);
        // Collecting into a set removes suppliers that appear on more than one row.
        for (DynamicObject supplier : supplierCollection) {
            supplierIds.add(supplier.getLong("entryentity.supplier"));
        }
        // 过滤条件：供应商id过滤
        String supplierId = "id";
        // The filter field differs by entity: srm_supplier rows are matched on their supplier
        // field, bd_supplier rows on their own id.
        if ("srm_supplier".equals(entityKey)) {
            supplierId = "supplier";
        }
        QFilter supplierFilter = new QFilter(supplierId, "in", supplierIds);
        context.setDataFilter(supplierFilter);
        // 构建参数
        IPbdDataHandle handle = PbdTableFactory.getHandle(context);
        return handle.handle(context);
    }

    private void setSupplierData(Map<String, Object> params,
                                 DynamicObjectCollection supplierCollection) {
        if (supplierCollection == null || supplierCollection.isEmpty()) {
            return;
        }
        CustomControl customcontrol = this.getView().getControl("supcustomcontrolap");
        TableResult<String> result = this.loadSupplierData(params, supplierCollection);
        if (result.getStatus()) {
            customcontrol.setData(result.getResult());
        }
    }

    /**
     * 处理自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Every event branch needs the inquiry, so the method returns before any branch when the
        // supplier query is null or empty.
        super.customEvent(e);
        DynamicObject inquiryDyn = null;
        DynamicObjectCollection inquiryCollection = this.getSouInquirySupplier();
        if (inquiryCollection == null || inquiryCollection.isEmpty() || inquiryCollection.get(0) == null) {
            return;
        }
        if (inquiryCollection.size() > 0) {
            inquiryDyn = inquiryCollection.get(0);
        }
        // 请求后台数据
        if ("getData".equals(e.getEventName()) && e.getKey().equals("customcontrolap")) {
            // The client's event arguments are parsed as a JSON object and become the table
            // parameters, and loadPurlistData then overwrites any adoptrule or appId keys they
            // contain.
            Map<String, Object> params = (Map<String, Object>) JSON.parseObject(e.getEventArgs(), Map.class);
            this.setPurlistData(params, inquiryDyn);
        } else if ("getData".equals(e.getEventName()) && e.getKey().equals("supcustomcontrolap")) {
            Map<String, Object> params = (Map<String, Object>) JSON.parseObject(e.getEventArgs(), Map.class);
            this.setSupplierData(params, inquiryCollection);
        } else if ("exportToExcel".equals(e.getEventName())) {

            // Both loads share this map, so after the quote table load it also holds adoptrule and
            // appId, and the supplier load sees them together with export=true.
            Map<String, Object> params = new HashMap<>();
            params.put("export", true);
            TableResult<String> purlistResult = this.loadPurlistData(params, inquiryDyn);
            TableResult<String> supplierResult = this.loadSupplierData(params, inquiryCollection);
            String purlistData = purlistResult.getResult();
            String supplierData = supplierResult.getResult();

            JSONObject purlistJson = JSON.parseObject(purlistData);
            JSONObject supplierJson = JSON.parseObject(supplierData);
            // 构建数据
            PbdTableConfigExporter pbdTableConfigExporter = new PbdTableConfigExporter();
            // Insertion order keeps the quote data ahead of the supplier data in what is handed to
            // the exporter.
            Map<String, JSONObject> map = new LinkedHashMap<>(2);
            map.put("quoteData", purlistJson);
            map.put("supplierData", supplierJson);
            pbdTableConfigExporter.exportToExcel(this.getView(), map);
        }

    }

    /**
     * 默认实体确认策略，优先级：srm_supplier>bd_supplier
     */
    private String getDefaultEntity() {
        // Counts enabled table configurations of the sou application for each supplier entity. For
        // example, only bd_supplier configurations gives "bd_supplier", while both, only
        // srm_supplier, or none gives "srm_supplier".
        String defaultEntryKey = "srm_supplier";
        List<String> bizObjects = new ArrayList<>();
        bizObjects.add("srm_supplier");
        bizObjects.add("bd_supplier");
        QFilter filter = new QFilter("bizobject", "in", bizObjects);
        filter.and("enable", "=", "1");
        filter.and("bizappid.number", "=", "sou");
        boolean hasSrmSup = false;
        boolean hasBdSup = false;
        DynamicObjectCollection tableConfigs = QueryServiceHelper.query("pbd_tableconfig", "id,isdefault,bizobject", filter.toArray(), "isdefault");
        for (DynamicObject obj : tableConfigs) {
            String bizObject = obj.getString("bizobject");
            if ("srm_supplier".equals(bizObject)) {
                hasSrmSup = true;
            } else if ("bd_supplier".equals(bizObject)) {
                hasBdSup = true;
            }
        }
        if (!hasSrmSup && hasBdSup) {
            defaultEntryKey = "bd_supplier";
        }
        return defaultEntryKey;
    }

    // 设置多物料下拉选项
    private String setMaterialItems(String cursrcEntryid, DynamicObjectCollection inquiryCollection) {
        // Returns the cost model id of the first option, or null when there are no materials with
        // a cost model.
        String costmodelid = null;
        if (inquiryCollection == null || inquiryCollection.isEmpty()) {
            return costmodelid;
        }
        List<ComboItem> materialOptions = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        for (DynamicObject inquiry : inquiryCollection) {
            // Rows with a missing or zero cost model produce no option.
            if (inquiry.get("materialentry.costmodel") == null
                    || inquiry.getLong("materialentry.costmodel") == 0) {
                continue;
            }
            // 组装询价单物料ids
            String key = inquiry.getString("materialentry.srcentryid");
            if (StringUtils.isEmpty(key)) {
                key = inquiry.getString("materialentry.id");
            }
            Map<String, String> materialMap = new HashMap<>();
            materialMap.put("mateialnumber", inquiry.getString("materialentry.material.number"));
            materialMap.put("mateialmodel", inquiry.getString("materialentry.material.modelnum"));
            materialMap.put("costmodelid", inquiry.getString("materialentry.costmodel"));
            // Each value is a JSON map of number, model and cost model stored under the material
            // key. A repeated key replaces the earlier cache value, although each row still adds
            // its own option.
            map.put(key, SerializationUtils.toJsonString(materialMap));
            ComboItem item = new ComboItem();
            LocaleString caption = new LocaleString(inquiry.getString("materialentry.materialnametext"));
            item.setCaption(caption);
            item.setValue(key);
            materialOptions.add(item);
        }

        // The page cache lets propertyChanged recover a material's details from the selected
        // drop-down value without querying again.
        this.getView().getPageCache().put(map);
        if (null == materialOptions || materialOptions.size() == 0) {
            return costmodelid;
        }
        ComboEdit fieldsCombo = this.getView().getControl("material");
        if (null != fieldsCombo) {
            fieldsCombo.setComboItems(materialOptions);
        }
        // The first option becomes the selected material, and its cached number, model and cost
        // model fill the fields and the return value.
        String key = materialOptions.get(0).getValue();
        this.getModel().setValue("material", key);
        Map<String, String> materialMap = (Map<String, String>) SerializationUtils.fromJsonString(map.get(key), Map.class);
        this.getModel().setValue("materialnumber", materialMap.get("mateialnumber"));
        this.getModel().setValue("materialmodel", materialMap.get("mateialmodel"));
        costmodelid = materialMap.get("costmodelid");
        return costmodelid;
    }

    /**
     * 属性值改变事件
     *
     * @param e 属性改变事件PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String filedkey = e.getProperty().getName();
        // Only a change to the "material" field rebuilds the cost comparison form.
        if ("material".equals(filedkey)) {
            Object newvalue = changeSet[0].getNewValue();
            if (newvalue == null) {
                return;
            }
            String costmodelid = null;
            // The new value is the material key used in setMaterialItems. If it is missing from
            // the cache, the number and model fields are left unchanged and the cost model id
            // stays null.
            String materialStr = this.getView().getPageCache().get(newvalue.toString());
            if (!StringUtils.isEmpty(materialStr)) {
                Map<String, String> materialMap = (Map<String, String>) SerializationUtils.fromJsonString(materialStr,
                        Map.class);
                this.getModel().setValue("materialnumber", materialMap.get("mateialnumber"));
                this.getModel().setValue("materialmodel", materialMap.get("mateialmodel"));
                costmodelid = materialMap.get("costmodelid");
            }
            // 重新加载多版本costlist界面
            DynamicObjectCollection quoteCols = this.getSouQuote();
            // Quotes are queried again, and their entries whose source entry id equals the
            // selected key determine which cost quote bills the embedded form receives.
            List<String> quoteEntryids = this.getQuoteEntryids(newvalue.toString(), quoteCols);

            // 切换多物料，重新加载成本比较页面
            this.showspread(quoteEntryids, costmodelid);
        }
    }

}
