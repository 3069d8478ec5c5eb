/*
 * Static helpers that prepare queries and field maps for adopting compare results. They build an
 * operator-style filter map for an inquiry's quotes, load inquiry header rows through
 * QueryServiceHelper, list the compare tool's supplier price columns, and map compare tool entry
 * fields to compare bill entry fields. Every method reads entity metadata from EntityMetadataCache
 * at call time, so results follow the current form design, and no state is kept between calls.
 * getInquiryObjByBillNo also relies on the caller's plugin to add the panel fields to its select
 * set.
 */
package kd.scm.sou.formplugin.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Container;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.sou.formplugin.AbstractSouCompareBatchPlugin;

/**
 * 比价采纳的辅助方法：报价查询条件、询价单数据、比价工具与比价单的字段对应
 */
public class AdoptionHelper {

    /**
     * Entity number of the inquiry bill, used both for the metadata lookups and as the query
     * target.
     */
    private static final String INQUIRY = "sou_inquiry";

    /**
     * 询价单的报价查询条件（字段 -> {比较符 -> 值}）：该询价单已审核的报价单中状态正常的报价分录
     */
    public static Map<String, Map<String, Object>> getQuoteDefaultParam(String inquiryNo) {
        // Keys are query field paths, and each value holds one operator with its operand, as built
        // by condition.
        Map<String, Map<String, Object>> params = new HashMap<>(4);
        params.put("inquiryno", condition(inquiryNo));
        params.put("billstatus", condition("C"));
        params.put("materialentry.entrystatus", condition("A"));
        return params;
    }

    /**
     * Wraps a value as a single equality condition, so "C" becomes {"=": "C"}.
     */
    private static Map<String, Object> condition(Object value) {
        Map<String, Object> condition = new HashMap<>(1);
        condition.put("=", value);
        return condition;
    }

    /**
     * 询价单表头：编号（另作 inquiryno）、采购组织 purorg（询价单 org 的 id）、主题、日期、采纳规则
     * 及两个面板上属于询价单的字段（基础资料取 id，组织、询价单号除外），
     * 按主题过滤（主题为空时不过滤）；不存在时返回 null。
     * 面板字段由比价插件 wrapSelectsByContainer 取出，面板可为空。
     */
    public static DynamicObject getInquiryObjByBillNo(String billNo, Container quoPanel, Container basePanel,
                                                      AbstractSouCompareBatchPlugin plugin, String inquiryTitle) {
        // The LinkedHashSet keeps the fixed fields first and ignores a field that a panel adds
        // again, so the joined select string has no repeats.
        Set<String> selects = new LinkedHashSet<>();
        selects.add("id");
        selects.add("billno");
        // billno is selected twice, the second time under the alias inquiryno, so the row can be
        // read by either name.
        selects.add("billno inquiryno");
        selects.add("org.id purorg");
        selects.add("inquirytitle");
        selects.add("billdate");
        selects.add("adoptrule");
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(INQUIRY).getProperties();
        plugin.wrapSelectsByContainer(quoPanel, selects, properties);
        plugin.wrapSelectsByContainer(basePanel, selects, properties);
        QFilter filter = new QFilter("billno", "=", billNo);
        // A null or empty title adds no condition, and the lookup then matches on bill number
        // alone.
        if (StringUtils.isNotEmpty(inquiryTitle)) {
            filter.and("inquirytitle", "=", inquiryTitle);
        }
        return QueryServiceHelper.queryOne(INQUIRY, String.join(",", selects), new QFilter[]{filter});
    }

    /**
     * 比价工具询价明细上固定的供应商报价列（supprice1、supprice2…），按字段顺序
     */
    public static List<String> getSupQuoNumColumn() {
        List<String> columns = new ArrayList<>(8);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType("sou_comparetool").getAllEntities()
                .get("inquiry_entry").getProperties()) {
            // Only names made of supprice followed by digits match, such as supprice1 or
            // supprice12, but not supprice or suppriceA. The order follows the entry's property
            // order.
            if (property.getName().matches("supprice\\d+")) {
                columns.add(property.getName());
            }
        }
        return columns;
    }

    /**
     * 该编号询价单的表头字段（每张一行），无则为空集合
     */
    public static DynamicObjectCollection getInquiryData(String inquiryNo) {
        Set<String> selects = new LinkedHashSet<>();
        selects.add("id");
        selects.add("billno");
        // Entry properties are skipped so only header fields are selected. The set ignores the
        // repeat of id and billno, which were added first.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(INQUIRY).getProperties()) {
            if (!(property instanceof EntryProp)) {
                selects.add(property.getName());
            }
        }
        return QueryServiceHelper.query(INQUIRY, String.join(",", selects), new QFilter[]{new QFilter("billno", "=", inquiryNo)});
    }

    /**
     * 比价工具分录字段 -> 比价单物料分录字段：带后缀、不在黑名单、去掉后缀后比价单分录有同名字段的，再加上白名单的对应
     */
    public static Map<String, String> dealCompareProMap(DataEntityPropertyCollection toolEntryProps, Map<String, Character> blackMap,
                                                        DataEntityPropertyCollection compareEntryProps, Map<String, String> whiteMap, String suffix) {
        Map<String, String> proMap = new HashMap<>(toolEntryProps.size());
        for (IDataEntityProperty property : toolEntryProps) {
            String name = property.getName();
            // Fields without the suffix, or whose name is a key in blackMap, are skipped. The
            // values in blackMap are not read here.
            if (!name.endsWith(suffix) || blackMap.containsKey(name)) {
                continue;
            }
            // The suffix is cut from the end of the name. With suffix "3", price3 maps to price,
            // but only when the compare entry has a price field.
            String compareName = name.substring(0, name.length() - suffix.length());
            if (compareEntryProps.containsKey(compareName)) {
                proMap.put(name, compareName);
            }
        }
        // White list pairs are added last. They replace any derived mapping for the same tool
        // field and can add fields that have no suffix.
        proMap.putAll(whiteMap);
        return proMap;
    }
}
