/*
 * Builds and maintains the supplier entry of a quote form opened from an inquiry bill, and limits
 * which suppliers can be picked for it. When the form is created, loadFromCache returns
 * per-supplier data for the inquiry, keyed by supplier id. It reads this from the page cache, or
 * on a miss queries the inquiry's supplier rows and confirmed quotes and caches the result as
 * JSON. dealSupplierEntryInfo turns that map into entry rows and sortSupplierEntry orders them.
 * Later supplier edits reuse the same cached map to refill a row, and the F7 list hides suppliers
 * whose business partner is already in the entry.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;

/**
 * 询价单下推报价单时，修改供应商过滤选项过滤供应商
 * 缓存供应商及对应报价的金额，每次选择时从缓存取数据。
 *
 */
public class SouTurnsQuoteSupFilterPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Registers this plugin as F7 listener on both fields, but beforeF7Select only adds filtering
     * for suppliernumber; for inquiryentry it only clears the preselected rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit suppliernumber = this.getControl("suppliernumber");
        suppliernumber.addBeforeF7SelectListener(this);

        BasedataEdit inquiryentry = this.getControl("inquiryentry");
        inquiryentry.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "suppliernumber":
                // A change set can hold several rows, so each changed row is refilled from the
                // cache separately.
                ChangeData[] changeSet = e.getChangeSet();
                String billid = String.valueOf(this.getModel().getValue("billid"));

                // 缓存中的数据是key为供应商id,value为map(key为字段名,value为对应字段的值)
                Map<String, Map<String, Object>> cacheMap = this.loadFromCache(billid);
                // The cache map is empty but not null when the inquiry has no enabled suppliers,
                // so every new supplier then falls to clearRfInfo.
                if (cacheMap != null) {
                    for (ChangeData data : changeSet) {
                        DynamicObject newValue = (DynamicObject) data.getNewValue();
                        // Clearing the supplier gives a null new value and leaves the row's other
                        // fields as they are.
                        if (newValue != null) {
                            String supplierId = newValue.getString("id");
                            Map<String, Object> cacheInfo = cacheMap.get(supplierId);
                            if (cacheInfo != null) {
                                // Amount and quoter are cleared first because a cached entry only
                                // carries taxamount when a confirmed quote was found; otherwise
                                // the row keeps them empty.
                                this.getModel().setValue("taxamount", null, data.getRowIndex());
                                this.getModel().setValue("quoter", null, data.getRowIndex());
                                Set<Entry<String, Object>> entries = cacheInfo.entrySet();
                                Iterator<Entry<String, Object>> iterator = entries.iterator();
                                while (iterator.hasNext()) {
                                    Entry<String, Object> next = iterator.next();
                                    // The supplier field already holds the value the user picked,
                                    // so the cached copy of it is not written back.
                                    if ("suppliernumber_id".equals(next.getKey())) {
                                        continue;
                                    }
                                    this.getModel().setValue(next.getKey(), next.getValue(), data.getRowIndex());
                                }
                            } else {
                                this.clearRfInfo(billid, data.getRowIndex());
                            }
                        }
                    }
                }

                break;
        }
    }

    /**
     * Resets a row to status A with no amount or quoter, for a supplier that has no enabled record
     * on the inquiry.
     */
    protected void clearRfInfo(Object billpk, int index) {

        this.getModel().setValue("supplierbizstatus", "A", index);
        this.getModel().setValue("taxamount", null, index);
        this.getModel().setValue("quoter", null, index);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows are only built when the caller passed billid; they must exist before
        // sortSupplierEntry can order them.
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // 询价单id
        Object billPk = param.get("billid");
        if (billPk != null) {
            this.getModel().setValue("billid", billPk);
            this.dealSupplierEntryInfo(billPk);
            this.sortSupplierEntry();
        }
    }

    /**
     * 将询价单的供应商信息自动添加到报价单的供应商分录中并依次填写相应字段
     *
     * @param billpk 询价单id
     */
    protected void dealSupplierEntryInfo(Object billpk) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // supplierIds is an optional JSON list of supplier id strings. When it is absent or empty,
        // every cached supplier not in status C gets a row.
        Object supplierIdsStr = formShowParameter.getCustomParams().get("supplierIds");
        Set<String> supplierIdsSet = null;
        if (supplierIdsStr != null) {
            List<String> supplierIds = SerializationUtils.fromJsonStringToList(String.valueOf(supplierIdsStr), String.class);
            supplierIdsSet = new HashSet(supplierIds);
        }
        Map<String, Map<String, Object>> cacheMap = loadFromCache(billpk);
        if (cacheMap != null) {
            TableValueSetter ts = new TableValueSetter();
            Set<Entry<String, Map<String, Object>>> entries = cacheMap.entrySet();
            Iterator<Entry<String, Map<String, Object>>> ito = entries.iterator();
            // seq is the target row index and only advances for suppliers actually written.
            // Example: cache X(B), Y(C), Z(A) with supplierIds [X, Y] gives one row: X at 0, with
            // Y skipped for status C and Z not listed.
            int seq = 0;
            while (ito.hasNext()) {

                Entry<String, Map<String, Object>> next = ito.next();
                Map<String, Object> value = next.getValue();
                if (value == null) {
                    continue;
                }
                if (isSkipSpecalSupplier(value)) {
                    continue;
                }
                if (supplierIdsSet == null || supplierIdsSet.isEmpty() || supplierIdsSet.contains(next.getKey())) {
                    Set<Entry<String, Object>> infoSet = value.entrySet();
                    Iterator<Entry<String, Object>> infoIto = infoSet.iterator();
                    while (infoIto.hasNext()) {
                        Entry<String, Object> info = infoIto.next();
                        // Every cached key becomes a column, so the map keys (supplierbizstatus,
                        // quoter_id, suppliernumber_id, taxamount) must match entry field names.
                        ts.set(info.getKey(), info.getValue(), seq);
                    }
                    seq++;
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Runs even when no supplier qualified. Row order follows HashMap iteration and is
            // only fixed by the later sort.
            model.batchCreateNewEntryRow("entrysupplier", ts);
        }
    }

    /**
     * Suppliers whose cached status is C never get a row when the entry is built.
     */
    protected boolean isSkipSpecalSupplier(Map<String, Object> value) {
        if (value != null) {
            String supplierbizstatus = (String) value.get("supplierbizstatus");
            if ("C".equals(supplierbizstatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据询价单id加载询价单的供应商报价信息，优先从缓存中取数据
     * 缓存中没有时查询询价单中已启用的供应商记录及对应的字段值并放入缓存
     *
     * @param billpk 询价单id
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Map<String, Object>> loadFromCache(Object billpk) {
        String cacheKey = String.valueOf(billpk);
        // The cache key is the inquiry id alone, so every call for the same inquiry within this
        // page shares one JSON snapshot.
        String value = this.getView().getPageCache().get(cacheKey);
        Map<String, Map<String, Object>> resultMap = null;
        if (StringUtils.isNotBlank(value)) {
            resultMap = SerializationUtils.fromJsonString(value, Map.class);
        }
        // A cached empty map still deserializes to a non-null map, so the query runs at most once
        // per page until the cache entry is replaced.
        if (resultMap == null) {
            QFilter qFilter = new QFilter("id", "=", billpk);
            // Ordering by deadline descending makes the first row seen for a supplier the one with
            // the latest deadline, which is the one kept.
            DynamicObjectCollection supplyEntry = QueryServiceHelper.
                    query("sou_inquiry", "org,billno,entryentity,entryentity.supplier supplier,entryentity.supplierbizstatus supplierbizstatus,entryentity.canshow canshow,entryentity.quoter quoter,entryentity.deadline deadline,entryentity.supplier.enable enable", new QFilter[]{qFilter},
                            "entryentity.deadline desc");
            resultMap = new HashMap<>();
            String billno = null;
            if (supplyEntry != null) {
                Set<Long> supplierIdSet = new HashSet<>();
                // 同一供应商只取第一条记录
                for (DynamicObject info : supplyEntry) {
                    // The filter matches a single inquiry, so billno is the same on every row;
                    // taking it from the last row is enough.
                    billno = info.getString("billno");
                    Map<String, Object> valueMap = new HashMap<>();
                    String supplierId = info.getString("supplier");
                    // Suppliers whose enable flag is false are left out entirely, so selecting one
                    // later goes through clearRfInfo.
                    if (!resultMap.containsKey(supplierId) && info.getBoolean("enable")) {
                        String supplierBizStatus = info.getString("supplierbizstatus");
                        // A blank status is treated as A, which setSupplierTaxAmount may then
                        // raise to B.
                        supplierBizStatus = StringUtils.isBlank(supplierBizStatus) ? "A" : supplierBizStatus;
                        valueMap.put("supplierbizstatus", supplierBizStatus);
                        valueMap.put("quoter_id", info.get("quoter"));
                        valueMap.put("suppliernumber_id", supplierId);
                        // Ids are collected as longs because getQuoteBillInfo filters the quote's
                        // supplier with an in-condition on them.
                        supplierIdSet.add(info.getLong("supplier"));
                        resultMap.put(supplierId, valueMap);
                    }
                }
                // 设置总报价金额
                this.setSupplierTaxAmount(supplierIdSet, billno, resultMap);
            }
            // 将数据暂时放入缓存中进行下次使用
            this.getView().getPageCache().put(cacheKey, SerializationUtils.toJsonString(resultMap));
        }
        return resultMap;
    }


    /**
     * 将状态为B的供应商排列在其他供应商前，状态为B的按含税金额排序
     */
    protected void sortSupplierEntry() {
        DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("entrysupplier");
        // Puts B rows first, then all others in their existing relative order. Within B, rows
        // without an amount come first, then rows by ascending amount. Example: B 100, A, B null,
        // B 50 becomes B null, B 50, B 100, A.
        entry.sort((a, b) -> {
            if ("B".equals(a.getString("supplierbizstatus"))
                    && "B".equals(b.getString("supplierbizstatus"))) {

                BigDecimal bigDecimal = a.getBigDecimal("taxamount");
                BigDecimal decimal = b.getBigDecimal("taxamount");

                // 若都是空认为是相同的 按照原来的排序
                if (bigDecimal == null && decimal == null) {
                    return 0;
                }

                // 金额较大的后移
                if (bigDecimal != null && (decimal == null || bigDecimal.compareTo(decimal) > 0)) {
                    // a has an amount and b has none or a smaller one, so a sorts after b; a null
                    // a against a non-null b reaches the -1 below.
                    return 1;
                }

                // 其余情况前移
                return -1;
            }
            if ("B".equals(a.getString("supplierbizstatus"))
                    && (!"B".equals(b.getString("supplierbizstatus")))) {
                return -1;
            }
            if ((!"B".equals(a.getString("supplierbizstatus")))
                    && "B".equals(b.getString("supplierbizstatus"))) {
                return 1;
            }
            return 0;
        });
    }

    /**
     * 设置供应商的总报价金额，金额大于0且状态为A的供应商状态改为B
     *
     * @param supplierIdSet 供应商报价的供应商id集合
     * @param billno        询价单编号
     * @param map           供应商id与其对应的供应商信息的键值对
     */
    protected void setSupplierTaxAmount(Set<Long> supplierIdSet, String billno, Map<String, Map<String, Object>> map) {
        // An inquiry with no enabled suppliers or no number skips the quote query, leaving every
        // supplier without taxamount.
        if (supplierIdSet == null || supplierIdSet.isEmpty() || StringUtils.isBlank(billno) || map == null) {
            return;
        }
        DynamicObjectCollection collection = this.getQuoteBillInfo(supplierIdSet, billno);
        if (collection != null) {
            collection.forEach(info -> {
                // Quote rows are matched back by the supplier id as a string, the same form used
                // for the map keys in loadFromCache.
                Map<String, Object> valueMap = map.get(info.getString("supplier"));
                if (valueMap != null) {
                    BigDecimal sumtaxamount = info.getBigDecimal("sumtaxamount");
                    // Only A is promoted, and only for a positive amount, so C stays C and a zero
                    // amount leaves A unchanged.
                    if ("A".equals(valueMap.get("supplierbizstatus")) && sumtaxamount != null
                            && sumtaxamount.compareTo(BigDecimal.ZERO) > 0) {
                        valueMap.put("supplierbizstatus", "B");
                    }
                    // The amount is stored even when zero or null, so propertyChanged writes it to
                    // the row as-is.
                    valueMap.put("taxamount", sumtaxamount);
                }
            });
        }
    }

    /**
     * 查询对应询价单下已确认的报价单
     *
     * @param supplierIdSet 供应商集合
     * @param inquiryno     询价单编号
     * @return 查询到的有效报价单
     */
    protected DynamicObjectCollection getQuoteBillInfo(Set<Long> supplierIdSet, String inquiryno) {
        QFilter qFilter = new QFilter("supplier", "in", supplierIdSet);
        // Quotes are tied to the inquiry by its bill number rather than its id, and must be
        // confirmed with material entries in status A.
        qFilter.and("inquiryno", "=", inquiryno).and("billstatus", "=", BizStatusEnum.CONFIRMED);
        qFilter.and("materialentry.entrystatus", "=", "A");
        return QueryServiceHelper.query("sou_quote", "supplier,sumtaxamount", new QFilter[]{qFilter});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Any preselected rows are cleared for every F7 field, not just the supplier one.
        showParameter.getListSelectedRowCollection().clear();
        switch (name) {
            case "suppliernumber":

                GroupStandardUtil.getSupplierGroupStandard(showParameter);

                // 筛选需要过滤的已选择的供应商
                DynamicObjectCollection entrysupplier = this.getModel().getDataEntity(true).getDynamicObjectCollection("entrysupplier");
                List<Object> bizpartnerIdS = new ArrayList<>();
                for (DynamicObject supplier : entrysupplier) {
                    // The row being edited is included too, so its current supplier's business
                    // partner is hidden as well.
                    bizpartnerIdS.add(supplier.getLong("suppliernumber.bizpartner.id"));
                }
                List<QFilter> customQFilters = e.getCustomQFilters();
                // With an empty entry no exclusion is added, since a not-in condition needs at
                // least one id.
                if (bizpartnerIdS.size() > 0) {
                    QFilter qFilter = new QFilter("bizpartner.id", "not in", bizpartnerIdS);
                    customQFilters.add(qFilter);
                }
                break;
        }
    }
}
