/*
 * Shows two tables built by table-config handlers: a quote comparison for one sou_bidbillcfm bill,
 * and a supplier table limited to that bill's suppliers. The bill id arrives as the string custom
 * parameter "billId". When new data is created, the plugin picks a table scheme and stores it in
 * the custom parameters as "souSchemaNumber", then fills both custom controls. A later "getData"
 * event from either control reloads that control's table with the event arguments. An
 * "exportToExcel" event loads both tables with an export flag and passes them to the exporter,
 * quote table first.
 */
package kd.scm.sou.formplugin.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.tableconfig.IPbdDataHandle;
import kd.scm.common.tableconfig.PbdTableConfigExporter;
import kd.scm.common.tableconfig.PbdTableFactory;
import kd.scm.common.tableconfig.TableContext;
import kd.scm.common.tableconfig.TableResult;

/**
 * 中标 - 比价明细
 */
public final class SouBidCompareDetailEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        // Removing the parameter first makes getCurrentSchemaNumber ignore any value passed in and
        // pick the scheme afresh. Storing the result lets later reloads reuse it without querying
        // again.
        this.getView().getFormShowParameter().getCustomParams().remove("souSchemaNumber");
        // 设置默认的表格方案
        String currentSchemalNumber = getCurrentSchemaNumber();
        this.getView().getFormShowParameter().getCustomParams().put("souSchemaNumber", currentSchemalNumber);

        // 设置采购清单比价数据
        setQuoteCompareData(null);

        // 设置供应商比价数据
        setSupplierData(null);
    }

    /**
     * 设置采购清单比价数据
     */
    private void setQuoteCompareData(Map<String, Object> params) {

        // 容器
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        // 加载 采购清单比价数据
        TableResult<String> result = loadQuoteCompareData(params);
        // When the handler reports failure, the control keeps its old data and no message is
        // shown.
        if (result.getStatus()) {
            customcontrol.setData(result.getResult());
        }

    }

    /**
     * 加载比价数据
     */
    private TableResult<String> loadQuoteCompareData(Map<String, Object> params) {
        TableContext context = new TableContext();
        // A caller's map is used both as params and as user-config params, and gets appId and pkId
        // added to it.
        if (params == null) {
            params = new HashMap<>(8);
        }
        String currentSchemalNumber = this.getCurrentSchemaNumber();
        params.put("appId", "sou");
        context.setTableConfigNumber(currentSchemalNumber);
        context.setParams(params);
        context.setUserConfigParams(params);
        context.setEntityKey("sou_bidbillcfm");
        Long pkId = this.getBillId();
        // The filter matches the single bill; a missing billId gives 0, which is used as the id
        // filter value.
        QFilter qFilter = new QFilter("id", QCP.equals, pkId);
        context.setDataFilter(qFilter);
        context.getParams().put("pkId", pkId);
        IPbdDataHandle handle = PbdTableFactory.getHandle(context);
        return handle.handle(context);
    }

    /**
     * 加载供应商比价数据
     */
    private TableResult<String> loadSupplierData(Map<String, Object> params) {
        TableContext context = new TableContext();
        if (params == null) {
            params = new HashMap<>(8);
        }
        Long pkId = this.getBillId();
        params.put("appId", "sou");
        context.setParams(params);
        context.setUserConfigParams(params);
        String entityKey = this.getDefaultEntity();
        context.setEntityKey(entityKey);

        // 只取当前单据中的供应商
        DynamicObjectCollection supplierCollection = QueryServiceHelper.query("sou_bidbillcfm",
                "id,entryentity1.entrysupplier.id",
                new QFilter("id", QCP.equals, pkId).toArray());
        // The query returns one row per supplier entry, so the set drops duplicate supplier ids.
        Set<Long> supplierIds = new HashSet<>(8);
        for (DynamicObject supplier : supplierCollection) {
            supplierIds.add(supplier.getLong("entryentity1.entrysupplier.id"));
        }

        // The collected ids are matched against the "supplier" field for srm_supplier and against
        // the primary key "id" for bd_supplier.
        String supplierId = "id";
        if ("srm_supplier".equals(entityKey)) {
            supplierId = "supplier";
        }
        QFilter supplierFilter = new QFilter(supplierId, QCP.in, supplierIds);

        context.setDataFilter(supplierFilter);
        IPbdDataHandle handle = PbdTableFactory.getHandle(context);
        return handle.handle(context);
    }

    /**
     * 设置供应商比价数据
     *
     * @param params 参数
     */
    private void setSupplierData(Map<String, Object> params) {
        // 容器
        CustomControl customcontrol = this.getView().getControl("supcustomcontrolap");
        // 加载 供应商比价数据
        TableResult<String> result = loadSupplierData(params);
        if (result.getStatus()) {
            customcontrol.setData(result.getResult());
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("getData".equals(e.getEventName()) && e.getKey().equals("customcontrolap")) {
            // 重新加载数据
            Map<String, Object> params = JSON.parseObject(e.getEventArgs(), Map.class);
            setQuoteCompareData(params);
        } else if ("getData".equals(e.getEventName()) && e.getKey().equals("supcustomcontrolap")) {
            // 重新加载数据
            Map<String, Object> params = JSON.parseObject(e.getEventArgs(), Map.class);
            setSupplierData(params);
        } else if ("exportToExcel".equals(e.getEventName())) {
            // 导出
            Map<String, Object> params = new HashMap<>();
            params.put("export", true);
            TableResult<String> purlistResult = loadQuoteCompareData(params);
            // The same map is reused, so the supplier load also receives the appId and pkId that
            // the quote load added.
            TableResult<String> supplierResult = loadSupplierData(params);

            // The results are used without checking their status before being parsed and exported.
            String purlistData = purlistResult.getResult();
            String supplierData = supplierResult.getResult();

            JSONObject purlistJson = JSON.parseObject(purlistData);
            JSONObject supplierJson = JSON.parseObject(supplierData);

            PbdTableConfigExporter pbdTableConfigExporter = new PbdTableConfigExporter();
            // A LinkedHashMap keeps the quote table ahead of the supplier table for the exporter.
            Map<String,JSONObject> map = new LinkedHashMap<>(2);
            map.put("quoteData",purlistJson);
            map.put("supplierData",supplierJson);
            pbdTableConfigExporter.exportToExcel(this.getView(), map);
        }
    }

    /**
     * 根据启用的表格方案确定供应商实体，默认 srm_supplier，仅有 bd_supplier 方案时使用 bd_supplier
     */
    private String getDefaultEntity() {
        String defaultEntryKey = "srm_supplier";
        // 查询启用的供应商表格方案
        List<String> bizObjects = new ArrayList<>();
        bizObjects.add("srm_supplier");
        bizObjects.add("bd_supplier");
        QFilter filter = new QFilter("bizobject", QCP.in, bizObjects);
        filter.and("enable", QCP.equals, "1");
        filter.and("bizappid.number", QCP.equals, "sou");
        boolean hasSrmSup = false;
        boolean hasBdSup = false;
        DynamicObjectCollection tableConfigs = QueryServiceHelper.query("pbd_tableconfig"
                , "id,isdefault,bizobject", filter.toArray(), "isdefault");
        // Only whether each object appears matters, not the ordering. Both present or neither
        // present gives srm_supplier; only bd_supplier present gives bd_supplier.
        for (DynamicObject obj : tableConfigs) {
            String bizObject = obj.getString("bizobject");
            if ("srm_supplier".equals(bizObject)) {
                hasSrmSup = true;
                continue;
            }
            if ("bd_supplier".equals(bizObject)) {
                hasBdSup = true;
            }
        }
        if (!hasSrmSup && hasBdSup) {
            defaultEntryKey = "bd_supplier";
        }
        return defaultEntryKey;
    }

    public Long getBillId() {
        // The parameter is read as a String; a missing or empty value yields 0.
        String billId = (String) this.getView().getFormShowParameter().getCustomParam("billId");
        if (StringUtils.isNotEmpty(billId)) {
            return Long.valueOf(billId);
        }
        return 0L;
    }

    /**
     * 获取当前使用的表格方案：优先取界面参数，否则取条件与当前单据匹配的方案，都不匹配时取排序后的第一个方案
     */
    public String getCurrentSchemaNumber() {
        // 界面参数有值 直接使用即可
        String currentSchemaNumber = String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("souSchemaNumber"));
        // String.valueOf turns a missing parameter into the text "null", so that text is rejected
        // alongside blank values.
        if (StringUtils.isNotBlank(currentSchemaNumber) && !"null".equals(currentSchemaNumber)) {
            return currentSchemaNumber;
        }
        Long billId = this.getBillId();

        // 获取表格方案
        String orderBys = "isdefault desc,createtime desc";
        QFilter filter = new QFilter("bizobject", "=", "sou_bidbillcfm");
        filter.and("enable", QCP.equals, "1");
        filter.and("bizappid.number", QCP.equals, "sou");
        DynamicObjectCollection objs = QueryServiceHelper.query("pbd_tableconfig",
                "id,number,condition,condition_tag", filter.toArray(), orderBys);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sou_bidbillcfm");
        // 循环判断符合的表格
        if (!objs.isEmpty()) {
            // 查询当前单据数据，用于匹配方案条件
            try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sou_bidbillcfm",
                    "id,quotemode",
                    new QFilter("id", "=", billId).toArray(), null);) {
                // Each scheme whose condition is not blank is turned into a filter built from the
                // bill's metadata and applied to a copy of the bill row, so the original row set
                // stays usable for the next scheme. Schemes without a condition can still be
                // chosen by the fallback.
                for (DynamicObject schemaInfo : objs) {
                    String condition = schemaInfo.getString("condition_tag");
                    if (StringUtils.isNotBlank(condition)) {
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(condition,
                                FilterCondition.class);
                        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType,
                                filterCondition);
                        filterBuilder.buildFilter();
                        QFilter qFilter = filterBuilder.getQFilter();
                        if (qFilter != null) {
                            try (DataSet copy = rows.copy();) {
                                try (DataSet filteredRows = copy.filter(qFilter.tryConvertToAlgoExpression());) {
                                    if (!filteredRows.isEmpty()) {
                                        return schemaInfo.getString("number");
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 没有匹配的方案时返回第一个
            return objs.get(0).getString("number");
        }

        // Null means no enabled scheme exists; afterCreateNewData stores it, and a later read sees
        // "null" and searches again.
        return null;
    }
}
