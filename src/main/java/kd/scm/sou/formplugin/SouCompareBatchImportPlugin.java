/*
 * Checks and converts spreadsheet rows that carry confirmed quotation results for one inquiry, so
 * the confirmed values can be applied to the compare tool's quote entries. The constructor reads
 * the compare tool's runtime metadata and builds caption-to-value maps for its combo fields, then
 * takes the rows from the handler. validateImportInfo reads column keys from the title row and
 * fixes the inquiry number from the first data row. It asks the caller for that inquiry's tax
 * type, which decides which price column is mandatory, and then validates each data row into
 * dealMap. Callers read getImportInquiryNo and getDealMap only after validation, since both are
 * filled there.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.MetaDataUtil;

public class SouCompareBatchImportPlugin {
    private static final Log log = LogFactory.getLog(SouCompareBatchImportPlugin.class);
    /**
     * Sheet cells by row index and then column index; row 0 is the title row and later rows are
     * data.
     */
    private Map<Integer, Map<Integer, String>> rows;
    /**
     * Cache of tax rate records keyed by the parsed rate; only hits from the database are stored,
     * so a rate with no record is queried again each time.
     */
    private Map<BigDecimal, Object> taxMap = new HashMap<>();
    /**
     * Converted row values keyed by the row's entry ID cell, so a repeated entry ID replaces the
     * earlier row.
     */
    private Map<String, Map<String, Object>> dealMap =
        new HashMap<>();
    private String importInquiryNo = "";
    private static final String PARTITION = "#";
    // 必录属性
    private Map<String, String> mustInputPropMap = new HashMap<>();
    // 可录属性
    private Map<String, String> mayInputPropMap = new HashMap<>();
    /**
     * For each combo field key in the quote entry, maps the item's locale caption to its stored
     * value, so imported captions can be turned into codes.
     */
    private Map<String, Map<String, Object>> comboItemMap = new HashMap<>();
    private EntityMetadata entitymeta;

    /**
     * The keys in both property maps are the entity field keys expected after the "#" in each
     * title cell; only the keys are used, the values stay empty.
     */
    public SouCompareBatchImportPlugin(SouToolBatchDataSheetHandler handler) {
        mustInputPropMap.put("cfmprice2", "");// 确认不含税单价
        mustInputPropMap.put("cfmtaxprice2", "");// 确认含税单价
        mustInputPropMap.put("cfmqty2", "");// 确认数量
        mustInputPropMap.put("entryid2", "");// 明细ID
        mustInputPropMap.put("inquiryno2", "");// 询价单编号
        mustInputPropMap.put("result2", "");// 报价结果

        mayInputPropMap.put("note2", "");// 备注
        mayInputPropMap.put("cfmtaxrate2", "");// 确认税率

        String entityName = "sou_comparetool";
        String entryEntity = "quote_entry";
        // Form and entity metadata are both read by the same entity ID; the entity metadata is
        // kept for field names in messages and for field rules during parsing.
        String entityId =
                MetadataDao.getIdByNumber(entityName, MetaCategory.Entity);
        FormMetadata formmeta = (FormMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        entitymeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        List<ControlAp<?>> items = MetaDataUtil.getControlAps(formmeta, entitymeta, entryEntity);
        if (items != null) {
            for (ControlAp<?> item : items) {
                if (item instanceof EntryFieldAp) {
                    Field<?> info = ((EntryFieldAp)item).getField();
                    if (info instanceof ComboField) {
                        List<ComboItem> comboItems = ((ComboField)info).getItems();
                        if (null != comboItems && !comboItems.isEmpty()) {
                            // A key that is already mapped keeps its first item map.
                            Map<String, Object> itemMap = comboItemMap.get(info.getKey());
                            if (itemMap == null) {
                                itemMap = new HashMap<>(comboItems.size());
                                for (ComboItem comboItem : comboItems) {
                                    itemMap.put(comboItem.getCaption().getLocaleValue(), comboItem.getValue());
                                }
                                comboItemMap.put(info.getKey(), itemMap);
                            }
                        }
                    }
                }
            }
        }
        // With a null handler, rows stays unset and must be assigned before validateImportInfo is
        // called.
        if (handler != null) {
            rows = handler.getRows();
        }

    }

    public String getImportInquiryNo() {
        return this.importInquiryNo;
    }

    /**
     * Returns an empty string when every check passes, otherwise the text of the messages. At
     * least one data row besides the title row is needed. The fresh function maps an inquiry
     * number to its tax type. This call also removes one price key from the mandatory set, so
     * later calls see the reduced set.
     */
    public String validateImportInfo(Function<String, String> fresh) {
        StringBuilder errorInfos = new StringBuilder();
        if (rows.size() > 1) {
            Map<String, Integer> propIndexMap = new HashMap<>();
            int inquirynoInx = -1;
            int resultInx = -1;
            int entryidInx = -1;
            // 第0行为标题行
            Map<Integer, String> titleRow = rows.get(0);
            // A title cell such as "Name#inquiryno2" yields the key "inquiryno2"; cells without
            // "#" or with unknown keys are ignored, and a repeated key keeps its last column.
            for (Map.Entry<Integer, String> entry : titleRow.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                } else if (entry.getValue().split(PARTITION).length > 1) {
                    // 名称#标识
                    String colName = entry.getValue().split(PARTITION)[1];
                    if (mustInputPropMap.containsKey(colName) || mayInputPropMap.containsKey(colName)) {
                        propIndexMap.put(colName, entry.getKey());
                        if ("inquiryno2".equals(colName)) {
                            inquirynoInx = entry.getKey();
                        } else if ("result2".equals(colName)) {
                            resultInx = entry.getKey();
                        } else if ("entryid2".equals(colName)) {
                            entryidInx = entry.getKey();
                        }
                    }

                }
            }
            if (inquirynoInx == -1) {
                return ResManager.loadKDString("不存在询价单编号。", "SouCompareBatchImportPlugin_5",
                    "scm-sou-formplugin", new Object[0]);
            }
            // 第1行数据（去掉标题行数据）
            Map<Integer, String> integerStringMap = rows.get(1);
            // The first data row fixes the inquiry number that every later row has to match.
            String inquiryno = integerStringMap.get(inquirynoInx);
            if (StringUtils.isNotBlank(inquiryno)) {
                this.importInquiryNo = inquiryno;
                String taxType = fresh.apply(inquiryno);// 按询价单编号取得计税类型
                // For the excluding-tax type only the price without tax is mandatory, and for any
                // other type only the price with tax is mandatory; the optional column is still
                // parsed if present.
                if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
                    mustInputPropMap.remove("cfmtaxprice2");// 入参为不含税
                } else {
                    mustInputPropMap.remove("cfmprice2");// 入参为含税
                }
            } else {
                return ResManager.loadKDString("引入文件有误，请联系管理员处理。",
                    "SouCompareBatchImportPlugin_2", "scm-sou-formplugin", new Object[0]);
            }
            // Rows are checked only when every mandatory column is present; otherwise the
            // missing-column messages are returned.
            if (validateMustInputProperty(propIndexMap, errorInfos)) {
                StringBuilder rowErrorInfo = null;
                for (int i = 1; i < rows.size(); i++) {
                    Map<Integer, String> valueMap = rows.get(i);
                    rowErrorInfo = new StringBuilder();
                    // A row for another inquiry stops the whole import with a single message, and
                    // messages gathered for earlier rows are dropped.
                    if (!StringUtils.equals(valueMap.get(inquirynoInx), inquiryno)) {
                        return ResManager.loadKDString("请导入相同询价单报价信息。",
                            "SouCompareBatchImportPlugin_4", "scm-sou-formplugin", new Object[0]);
                    }
                    String result = valueMap.get(resultInx);
                    if (StringUtils.isNotBlank(result)) {
                        Map<String, Object> itemMap = comboItemMap.get("result2");
                        if (itemMap != null) {
                            // The result cell holds a combo caption; its stored value picks the
                            // branch, "1" for a quoted row and "2" for an abandoned one.
                            Object resultValue = itemMap.get(result);
                            Map<String, Object> row = new HashMap<>(3);
                            // The row map is registered before its values are parsed, so a row
                            // with field errors still has an entry in dealMap.
                            dealMap.put(valueMap.get(entryidInx), row);// rowmap放入entryidmap
                            if ("1".equals(resultValue)) {
                                String error = parseRowInfo(propIndexMap, row, valueMap);
                                if (StringUtils.isNotBlank(error)) {
                                    // The index i is the data row number, so the first data row is
                                    // reported as row 1.
                                    rowErrorInfo.append(
                                        MessageFormat.format(ResManager.loadKDString("第{0}行", "SouCompareBatchImportPlugin_6",
                                            "scm-sou-formplugin", new Object[0]), i)).append(error).append("\n");
                                }
                            } else if ("2".equals(resultValue)) {// 放弃
                                // 不处理任何业务数据只修改状态
                                row.put("result2", "2");
                            } else {
                                rowErrorInfo
                                    .append(MessageFormat
                                        .format(ResManager.loadKDString("第{0}行“{1}”为非法数据。",
                                            "SouCompareBatchImportPlugin_3", "scm-sou-formplugin", new Object[0]),
                                            i, entitymeta.getFieldByKey("result2").getName().getLocaleValue()))
                                    .append("\n");
                            }
                        }
                    } else {
                        rowErrorInfo
                            .append(MessageFormat
                                .format(ResManager.loadKDString("第{0}行“{1}”为非法数据。",
                                    "SouCompareBatchImportPlugin_3", "scm-sou-formplugin", new Object[0]),
                                    i, entitymeta.getFieldByKey("result2").getName().getLocaleValue()))
                            .append("\n");
                    }
                    errorInfos.append(rowErrorInfo);
                }
            }
            return errorInfos.toString();
        }
        return ResManager.loadKDString("引入文件有误，请联系管理员处理。", "SouCompareBatchImportPlugin_2",
            "scm-sou-formplugin", new Object[0]);
    }

    /**
     * Appends one message for each mandatory key that has no column, and returns true only if the
     * builder is still blank afterwards. It expects an empty builder.
     */
    private boolean validateMustInputProperty(Map<String, Integer> propIndexMap, StringBuilder error) {
        Set<Map.Entry<String, String>> mustInputEntry = mustInputPropMap.entrySet();
        for (Map.Entry<String, String> map : mustInputEntry) {
            Integer index = propIndexMap.get(map.getKey());
            if (index == null) {
                error.append(String.format(
                    ResManager.loadKDString("缺少必录属性：%1$s。", "SouCompareBatchImportPlugin_10",
                        "scm-sou-formplugin", new Object[0]),
                    entitymeta.getFieldByKey(map.getKey()).getName().getLocaleValue())).append("\n");
            }
        }
        if (StringUtils.isNotBlank(error.toString())) {
            return false;
        }
        return true;
    }

    /**
     * Fills row with converted values for each mapped column of one quoted row and returns that
     * row's messages, empty when all values pass. A blank mandatory cell skips its column after
     * the message, so no value is stored for it.
     */
    private String parseRowInfo(Map<String, Integer> propIndexMap, Map<String, Object> row,
        Map<Integer, String> valueMap) {
        Set<Map.Entry<String, Integer>> map = propIndexMap.entrySet();
        StringBuilder error = new StringBuilder();
        for (Map.Entry<String, Integer> entry : map) {
            if (mustInputPropMap.containsKey(entry.getKey())) {
                String importValue = valueMap.get(entry.getValue());
                if (StringUtils.isBlank(importValue)) {
                    error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                        .append(ResManager.loadKDString("不允许为空,请填该数据后重新导入。",
                            "SouCompareBatchImportPlugin_1", "scm-sou-formplugin", new Object[0]));
                    continue;
                }
            }
            // The entry ID is already the key of this row in dealMap.
            if ("entryid2".equals(entry.getKey())) {// 明细ID
                continue;
            } else if ("cfmtaxrate2".equals(entry.getKey())) {// 确认税率
                String inputValue = valueMap.get(entry.getValue());
                // getTaxItem returns null for a blank cell as well as for a rate with no record,
                // so the blank check below tells the two apart.
                DynamicObject taxItem = (DynamicObject)getTaxItem(inputValue);
                if (taxItem == null) {
                    // 不为空
                    if (StringUtils.isNotBlank(inputValue)) {
                        error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                            .append(ResManager.loadKDString("未维护指定税率值。",
                                "SouCompareBatchImportPlugin_9", "scm-sou-formplugin", new Object[0]));
                        continue;
                    } else {
                        String value = valueMap.get(entry.getValue());
                        // A blank rate is stored as zero with no linked tax record.
                        row.put(entry.getKey(), StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value));
                        row.put("cfmtaxrateid2", null);
                        continue;
                    }
                } else {
                    String value = valueMap.get(entry.getValue());
                    // When a record is found, the rate put here is then replaced by the record's
                    // own taxrate value.
                    row.put(entry.getKey(), value == null ? BigDecimal.ZERO : new BigDecimal(value));
                    row.put("cfmtaxrateid2", taxItem);
                    row.put("cfmtaxrate2", taxItem.getBigDecimal("taxrate"));
                    continue;
                }
            } else {// 其它属性数据
                Field<?> fieldByKey = entitymeta.getFieldByKey(entry.getKey());
                // Decimal cells are checked against the field editor's min/max bounds, the field's
                // precision and scale, and zero. A cell that is empty or not numeric throws while
                // being parsed and lands in the catch below.
                if (fieldByKey instanceof DecimalField) {
                    try {
                        DecimalField field = (DecimalField)fieldByKey;
                        Map<String, Object> editor = field.createEditor();
                        BigDecimal bigDecimal = new BigDecimal(valueMap.get(entry.getValue()));
                        if (editor != null) {
                            // maxm and minm hold bracket characters that tell whether each bound
                            // is inclusive; String.valueOf turns a missing entry into "null".
                            Object max = editor.get("max");
                            Object min = editor.get("min");
                            Object maxm = editor.get("maxm");
                            Object minm = editor.get("minm");
                            BigDecimal begin = getBigDecimal(min);
                            BigDecimal end = getBigDecimal(max);
                            validateBigDecimal(bigDecimal, begin, String.valueOf(minm));
                            if (validateBigDecimal(bigDecimal, begin, String.valueOf(minm))
                                || validateBigDecimal(bigDecimal, end, String.valueOf(maxm))) {
                                error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                                    .append(ResManager.loadKDString("超过指定精度", "SouCompareBatchImportPlugin_7",
                                        "scm-sou-formplugin", new Object[0]));
                            }
                        }
                        // Precision counts all significant digits and scale counts the decimals.
                        // With precision 10 and scale 2, "12.345" fails on scale and "12.30"
                        // passes.
                        if (bigDecimal.precision() <= field.getPrecision() && bigDecimal.scale() <= field.getScale()) {
                            if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                                error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                                    .append(ResManager.loadKDString("不允许小于0。",
                                        "SouCompareBatchImportPlugin_8", "scm-sou-formplugin", new Object[0]));
                                continue;
                            }
                            row.put(entry.getKey(), bigDecimal);
                            continue;
                        } else {
                            error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                                .append(ResManager.loadKDString("超过指定精度", "SouCompareBatchImportPlugin_7",
                                    "scm-sou-formplugin", new Object[0]));
                            continue;
                        }
                    } catch (Exception e) {
                        error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                            .append(ResManager.loadKDString("不允许为非数值类数据。",
                                "SouCompareBatchImportPlugin_0", "scm-sou-formplugin", new Object[0]));
                        log.error("不允许为非数值类数据。", e);
                        continue;
                    }
                } else if ("result2".equals(entry.getKey())) {// 如果是报价结果则直接放入已报价即可
                    row.put(entry.getKey(), "1");
                    continue;
                } else if ("note2".equals(entry.getKey())) {
                    TextField note = (TextField)fieldByKey;
                    String value = valueMap.get(entry.getValue());
                    // A note within the limit falls through and is stored as text below.
                    if (value != null && value.length() > note.getMaxLength()) {
                        error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                            .append(ResManager.loadKDString("超过指定长度。",
                                "SouCompareBatchImportPlugin_11", "scm-sou-formplugin", new Object[0]))
                            .append(note.getMaxLength());
                        continue;
                    }
                }
                // Any other mapped column, such as the inquiry number or a note that fits, is
                // stored as its raw cell text.
                row.put(entry.getKey(), valueMap.get(entry.getValue()));
            }
        }
        return error.toString();
    }

    /**
     * Returns true when the value lies outside the bound. "[" treats the bound as an inclusive
     * minimum, "(" as an exclusive minimum, "]" as an inclusive maximum, and any other tag as an
     * exclusive maximum. Example: with minimum 0 and "[", -1 gives true and 0 gives false; with
     * "(", 0 gives true.
     */
    private boolean validateBigDecimal(BigDecimal bigDecimal, BigDecimal value, String tag) {
        if ("[".equals(tag)) {
            return bigDecimal.compareTo(value) < 0;
        } else if ("(".equals(tag)) {
            return bigDecimal.compareTo(value) <= 0;
        } else if ("]".equals(tag)) {
            return bigDecimal.compareTo(value) > 0;
        } else {
            return bigDecimal.compareTo(value) >= 0;
        }
    }

    /**
     * Converts editor bound values: Integer and Long exactly, null to zero, and anything else
     * through its string form, which throws for text that is not a number.
     */
    private BigDecimal getBigDecimal(Object o) {
        if (o instanceof Integer) {
            return new BigDecimal((int)o);
        } else if (o instanceof Long) {
            return new BigDecimal((long)o);
        } else if (o == null) {
            return BigDecimal.ZERO;
        } else {
            return new BigDecimal(o.toString());
        }

    }

    public Map<String, Map<String, Object>> getDealMap() {
        return this.dealMap;
    }

    /**
     * 获取税率
     */
    private Object getTaxItem(Object value) {
        BigDecimal val;
        try {
            val = new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException e) {
            log.error("税率类型错误!", e);
            return null;
        }
        Object tax = taxMap.get(val);
        if (tax != null) {
            return tax;
        }
        QFilter filter = new QFilter("taxrate", "=", val);
        // Loads only the id and taxrate properties of a single bd_taxrate record whose rate equals
        // the parsed value.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id,taxrate", new QFilter[] {filter});
        if (null != obj) {
            taxMap.put(val, obj);
            tax = obj;
        }
        return tax;
    }

}
