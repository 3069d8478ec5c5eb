/*
 * Round-trips the quotation bill's material entry rows through an Excel sheet. On export,
 * setColumn and removeUnValidColumnKey pick the columns, setExcelHeader builds the titles and
 * getRowVal turns each row value into sheet text. On import, groupEntryData keys existing rows by
 * entry id among rows of the latest turn, getVal converts each cell by property type and collects
 * messages, and afterImport recalculates prices from whichever price field was imported. The
 * mandatory-field map and the per-column scale cache are built on first use and then kept for the
 * life of the plugin instance.
 */
package kd.scm.sou.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.datahandle.AbstractBillImportEdit;
import kd.scm.common.datahandle.DataImportSheetHandler;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.common.util.excel.ExcelDataEntity;

/**
 * 批量引入报价信息
 *
 */
public class SouQuoteImportEdit extends AbstractBillImportEdit {

    /**
     * Receives the errors from decimal, date and tax-rate parsing; those failures are also
     * reported back through messages or a 0 result.
     */
    private static final Log log = LogFactory.getLog(SouQuoteImportEdit.class);

    /**
     * Refuses the whole import when the header field openladder holds "1", shows a tip instead,
     * and otherwise hands over to the base validation.
     */
    @Override
    protected boolean validateImportData(DataImportSheetHandler handler) {

        Object openladder = this.getModel().getValue("openladder");
        if ("1".equals(openladder)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前报价单启用阶梯价，不允许引入报价信息。", "SouQuoteImportEdit_16", "scm-sou-formplugin"));
            return false;
        }

        return super.validateImportData(handler);
    }

    /**
     * The same key names the grid control, the row collection and the prefix of mandatory-field
     * keys; getMustInputValByTemplate uses the literal "materialentry" on its own.
     */
    public String getEntryKey() {
        return "materialentry";
    }

    /**
     * Converts one sheet cell into the value to store in a row. A null result means the column is
     * skipped. Problems are appended to msg and never thrown. A base data cell with no match comes
     * back as 0 or 0L, together with a message.
     */
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {

        // The template is queried again on every call, so the removals below never carry over to
        // the next cell.
        List<String> proList = getIsImportPros();
        IDataModel model = this.getModel();
        String taxType = model.getDataEntity().getString("taxtype");
        // Only one price column is imported: taxtype "2" drops taxprice and keeps price, and any
        // other tax type drops price and keeps taxprice. afterImport then derives the other price
        // from the one kept.
        proList.removeIf(property -> "2".equals(taxType) ? "taxprice".equals(property) : "price".equals(property));

        // supcurrtype为1时，报价币别不参与引入
        final String supCurrType = "supcurrtype";
        String supCurrTypeVal = model.getDataEntity().getString(supCurrType);
        // With supcurrtype "1" the quote currency column is skipped, so the row keeps its current
        // currency.
        if ("1".equals(supCurrTypeVal)) {
            proList.removeIf(property -> "quotecurr".equals(property));
        }
        // Returning null here tells the caller to leave this column untouched.
        if (!proList.contains(column)) {
            return null;
        }

        // Marks base data so that an empty result becomes 0L at the end rather than null, unless
        // the mandatory check reports it first.
        boolean isBd = false;
        Object returnVal = val;
        IDataEntityProperty pro = this.findPro(column);
        if (pro instanceof BasedataProp) {
            isBd = true;
            // Assistant data is resolved through assistantProMap, whose assistant_type entry is
            // parsed as a long; a column missing from that map is skipped.
            if (pro instanceof AssistantProp) {
                Map<String, String> assistantMap = this.assistantProMap.get(column);
                if (null == assistantMap) {
                    return null;
                }
                if (StringUtils.isEmpty(String.valueOf(val))) {
                    returnVal = null;
                } else {
                    String assistantType = assistantMap.get("assistant_type");
                    String assistantKey = assistantMap.get("assistant_key");
                    returnVal = this.getAssistantBdVal(column, assistantKey, Long.parseLong(assistantType), val);
                }

            } else {
                // Other base data is looked up with the key from bdProMap; tax rate and currency
                // take the custom lookups in getBdVal below.
                String bdKey = this.bdProMap.get(column);
                if (null == bdKey) {
                    return null;
                }
                if (StringUtils.isEmpty(String.valueOf(val))) {
                    returnVal = null;
                } else {
                    returnVal = getBdVal(column, bdKey, val);
                }
            }
            // Both lookups in this class default to 0L when nothing matches, and "0" is the text
            // form that catches that case. Example: quotecurr "XYZ" with no enabled currency of
            // that number gets this message.
            if ("0".equals(String.valueOf(returnVal))) {
                msg.append(String.format(ResManager.loadKDString("属性“%1$s”系统中没有值为“%2$s”的基础资料。", "SouQuoteImportEdit_0",
                        "scm-sou-formplugin"), pro.getDisplayName(), val));
                msg.append('\n');
            }
        } else if (pro instanceof BooleanProp) {
            // Only the localized yes or no text is accepted; any other text adds a message and
            // returnVal stays the raw cell.
            if (ResManager.loadKDString("是", "SouQuoteImportEdit_1", "scm-sou-formplugin").equals(String.valueOf(val))) {
                returnVal = Boolean.TRUE;
            } else if (ResManager.loadKDString("否", "SouQuoteImportEdit_2", "scm-sou-formplugin")
                    .equals(String.valueOf(val))) {
                returnVal = Boolean.FALSE;
            } else {
                msg.append(String.format(
                        ResManager.loadKDString("属性“%1$s”是布尔类型，只能输入是或者否。", "SouQuoteImportEdit_3", "scm-sou-formplugin"),
                        pro.getDisplayName()));
                msg.append('\n');
            }
        } else if (pro instanceof DecimalProp) {
            // A blank decimal cell becomes "0", so it returns BigDecimal zero rather than null and
            // never reaches the mandatory check below.
            String decimalValStr = val == null || String.valueOf(val).trim().length() <= 0 ? "0" : String.valueOf(val);
            try {
                BigDecimal decimalVal = new BigDecimal(decimalValStr);
                // Only price fields are checked for sign and number of decimal places.
                boolean isPrice = pro instanceof PriceProp;
                if (isPrice) {
                    if (decimalVal.compareTo(BigDecimal.ZERO) < 0) {
                        msg.append(String.format(
                                ResManager.loadKDString("属性“%1$s”不能为负数。", "SouQuoteImportEdit_4", "scm-sou-formplugin"),
                                pro.getDisplayName()));
                        msg.append('\n');
                    } else {
                        // getScale caches the first value it finds for each column, so the
                        // currency of the first row checked sets the limit for every row.
                        int priceprecision = getScale(null, column, index);
                        // Counts the digits after the point. Example with a precision of 4:
                        // "12.34500" has the 5-digit part "34500", which is above zero, so a
                        // message is added. "5.000" has an all-zero fraction and passes. A value
                        // with no point skips the check.
                        String[] split = decimalValStr.split("\\.");
                        if (split.length == 2) {
                            BigDecimal decimal = new BigDecimal(split[1]);
                            if (decimal.compareTo(BigDecimal.ZERO) > 0 && split[1].length() > priceprecision) {
                                msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能超过%2$s位小数。", "SouQuoteImportEdit_5",
                                        "scm-sou-formplugin"), pro.getDisplayName(), priceprecision));
                                msg.append('\n');
                            }
                        }
                    }
                } else if (pro instanceof AmountProp) {

                }
                // The parsed value is returned even after a sign or precision message; the message
                // marks the failure.
                returnVal = decimalVal;
            } catch (NumberFormatException e) {
                msg.append(String.format(
                        ResManager.loadKDString("属性“%1$s”数据格式不符合小数格式。", "SouQuoteImportEdit_6", "scm-sou-formplugin"),
                        pro.getDisplayName()));
                msg.append('\n');
                log.error("导入失败：属性“%1$s”数据格式不符合小数格式", e);
            }
        } else if (pro instanceof DateProp) {
            if (val != null && String.valueOf(val).trim().length() > 0) {
                String str = String.valueOf(val).trim();
                // Dots, pipes and slashes are turned into dashes so that all these separators
                // match the one yyyy-MM-dd pattern. Strict mode rejects out-of-range fields such
                // as month 13.
                String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.setLenient(false);
                try {
                    returnVal = df.parse(newStr);
                } catch (ParseException e) {
                    msg.append(String.format(
                            ResManager.loadKDString("属性“%1$s”数据格式不是合法的日期格式，格式如下：yyyy-MM-dd。",
                                    "SouQuoteImportEdit_7", "scm-sou-formplugin"),
                            pro.getDisplayName()));
                    msg.append('\n');
                    returnVal = null;
                    log.error("导入失败：属性{}数据格式不是合法的日期格式，格式如下：yyyy-MM-dd", pro.getDisplayName(), e);
                }
            } else {
                returnVal = null;
            }

        } else if (pro instanceof DateTimeProp) {
            if (val != null && String.valueOf(val).trim().length() > 0) {
                String str = String.valueOf(val).trim();
                String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
                // The time part is required here; the colons in it are left as they are.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                df.setLenient(false);
                try {
                    returnVal = df.parse(newStr);
                } catch (ParseException e) {
                    msg.append(String.format(
                            ResManager.loadKDString("属性“%1$s”数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss。",
                                    "SouQuoteImportEdit_8", "scm-sou-formplugin"),
                            pro.getDisplayName()));
                    msg.append('\n');
                    returnVal = null;
                    log.error("导入失败：属性{}数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss", pro.getDisplayName(), e);
                }
            } else {
                returnVal = null;
            }
        }

        // An empty result gets a mandatory message only if the column is in the template's
        // mandatory map and no message has been written yet. Otherwise an empty base data cell is
        // stored as 0L.
        if (null == returnVal) {
            Map<String, String> mustInputProMap = this.getMustInputProMap();
            if (null != mustInputProMap.get(column) && msg.length() == 0) {
                IDataEntityProperty prop = this.getModel().getDataEntityType().findProperty(column);
                if (null != prop) {
                    msg.append(String.format(ResManager.loadKDString("属性“%1$s”必录，不能为空。", "SouQuoteImportEdit_9",
                            "scm-sou-formplugin"), pro.getDisplayName())).append('\n');
                }
            } else if (isBd) {
                returnVal = 0L;
            }
        }
        return returnVal;
    }

    /**
     * Adds cell hints for the tax rate, entered as a percentage number matched against taxrate in
     * getTaxItem (13 for 13%), and for the currency, entered as its code matched against number in
     * getCurrItem.
     */
    @Override
    protected void addComment(Map<String, String> commentMap) {
        super.addComment(commentMap);
        commentMap.put("taxrateid",
                ResManager.loadKDString("请输入税率值，示例： 税率百分之13，填写13。", "SouQuoteImportEdit_10", "scm-sou-formplugin"));
        commentMap.put("quotecurr",
                ResManager.loadKDString("请输入币别编码，示例：CNY/USD/HKD。", "SouQuoteImportEdit_11", "scm-sou-formplugin"));
    }

    /**
     * Built once on first use and reused after that, so a later change of taxtype does not update
     * it.
     */
    private Map<String, String> mustInputProMap = null;

    /**
     * Takes the template's mandatory fields and removes the key made of the entry key, a dot and
     * the price field that cannot be edited. Example: taxtype "2" removes
     * "materialentry.taxprice".
     */
    public Map<String, String> getMustInputProMap() {

        if (null == mustInputProMap) {
            mustInputProMap = new HashMap<String, String>(1);

            mustInputProMap = this.getMustInputValByTemplate();
            StringBuilder proKey = new StringBuilder();
            proKey.append(this.getEntryKey());
            proKey.append('.');
            proKey.append(this.getUnEditablePriceProByTaxType());
            mustInputProMap.remove(proKey.toString());
        }
        return mustInputProMap;
    }

    /**
     * Reads the IMPT_ENTRY import template for sou_quote, one row per tree entry, and maps each
     * mandatory entity number to its Chinese display name. The name is read from the type of the
     * first material entry row, so at least one row must exist and each number must be a property
     * of that row type. With no template the map is empty.
     */
    private Map<String, String> getMustInputValByTemplate() {
        Map<String, String> mustInputValMap = new HashMap<String, String>(8);
        QFilter filter = new QFilter("templatetype", "=", "IMPT_ENTRY");
        filter.and("bizobject", "=", "sou_quote");
        DynamicObjectCollection templates = QueryServiceHelper.query("bos_importentry_template",
                "id,treeentryentity.entitynumber entitynumber,treeentryentity.ismustinput ismustinput", filter.toArray());
        if (templates.isEmpty()) {
            return mustInputValMap;
        }
        for (DynamicObject template : templates) {
            if (template.getBoolean("ismustinput")) {
                String entityNumber = template.getString("entitynumber");
                IDataModel model = this.getModel();
                // 取第一行数据实体的名字
                String entityName = model.getEntryEntity("materialentry").get(0)
                        .getDataEntityType().getProperties().get(entityNumber).getDisplayName().getLocaleValue_zh_CN();
                mustInputValMap.put(entityNumber, entityName);
            }
        }

        return mustInputValMap;
    }

    /**
     * Gives the same mapping as the removal in getVal: taxtype "2" gives taxprice and every other
     * value gives price.
     */
    private String getUnEditablePriceProByTaxType() {

        String taxType = this.getModel().getDataEntity().getString("taxtype");
        StringBuilder proKey = new StringBuilder();
        if ("2".equals(taxType)) {
            proKey.append("taxprice");
        } else {
            proKey.append("price");
        }
        return proKey.toString();
    }

    /**
     * A sheet row that matches no existing entry cannot create a new row.
     */
    protected boolean isAddNew() {
        // 不允许引入新增
        return false;
    }

    // 获取导入可编辑的属性
    private List<String> getIsImportPros() {
        // With no template rows the list is empty, and getVal then skips every column.
        List<String> proList = new ArrayList<>();
        QFilter filter = new QFilter("templatetype", "=", "IMPT_ENTRY");
        filter.and("bizobject", "=", "sou_quote");
        DynamicObjectCollection templates = QueryServiceHelper.query("bos_importentry_template",
                "id,treeentryentity.entitynumber entitynumber,treeentryentity.isimport isimport", filter.toArray());
        if (templates.isEmpty()) {
            return proList;
        }
        for (DynamicObject template : templates) {
            if (template.getBoolean("isimport")) {
                proList.add(template.getString("entitynumber"));
            }
        }
        return proList;
    }

    /**
     * A single calculator instance serves every row in afterImport.
     */
    private final MultCurrencyCalImpl cal = new MultCurrencyCalImpl();

    /**
     * Runs the calculator for each entry row on the imported price field so the other price and
     * the amounts are worked out again. Each row is selected in the grid before proChanged is
     * called; the call itself gets only the model, the entry key and the field.
     */
    @Override
    protected void afterImport() {
        super.afterImport();
        EntryGrid grid = (EntryGrid) this.getControl(this.getEntryKey());
        try {
            IDataModel model = this.getModel();
            String calPro = this.getCalPro();
            int rowCount = model.getEntryRowCount(this.getEntryKey());
            for (int i = 0; i < rowCount; i++) {
                grid.selectRows(i, true);
                cal.proChanged(this.getModel(), this.getEntryKey(), calPro);
            }
        } catch (Exception e) {
            BizLog.log("after import error:" + e.getMessage());
        }

        // Emptied after every import so that no entries carry over to the next run.
        notNewPurListIdColMap.clear();
    }

    @Override
    protected String getGroupVal(DynamicObject col, String pro) {
        // The entryid group value is the row's own id, which pairs a sheet row with its entry
        // through the unique column added in addUniqueColumn.
        if ("entryid".equals(pro)) {
            return String.valueOf(col.get("id"));
        }
        return super.getGroupVal(col, pro);
    }

    /**
     * Public and cleared after each import; nothing shown here fills it.
     */
    public Map<String, DynamicObject> notNewPurListIdColMap = new HashMap<>(8);

    /**
     * Returns the price field that was imported: taxtype "2" gives price and every other value
     * gives taxprice, the opposite of getUnEditablePriceProByTaxType.
     */
    private String getCalPro() {

        IDataModel model = this.getModel();
        String taxType = model.getDataEntity().getString("taxtype");
        String calPro = "";
        if ("2".equals(taxType)) {
            calPro = "price";
        } else {
            calPro = "taxprice";
        }
        return calPro;
    }

    @Override
    protected void addUniqueColumn(List<String> uniqueColumnList) {
        super.addUniqueColumn(uniqueColumnList);
        uniqueColumnList.add("entryid");
    }

    @Override
    protected Object getBdVal(String column, String bdKey, Object val) {
        if (column.equals("taxrateid")) {
            return getTaxItem(val, bdKey);
        } else if (column.equals("quotecurr")) {
            return getCurrItem(val, bdKey);
        }
        return super.getBdVal(column, bdKey, val);
    }

    /**
     * Finds an enabled currency whose number equals the cell, for example "USD", and returns its
     * id, or 0L when none matches.
     */
    private Object getCurrItem(Object val, String bdKey) {
        Object currItemId = 0L;
        QFilter filter = new QFilter("number", "=", val);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] { filter });
        if (null != obj) {
            currItemId = obj.get("id");
        }
        return currItemId;

    }

    /**
     * Matches an enabled tax rate whose taxrate equals the cell and which is in force on the bill
     * date. Example: a cell of "13" finds the rate valued 13 whose active date is on or before
     * billdate and whose expiry date is empty or after it. Text that is not a number returns 0L.
     */
    private Object getTaxItem(Object val, String bdKey) {
        Object taxItemId = 0L;
        try {
            val = new BigDecimal(String.valueOf(val));
        } catch (NumberFormatException e) {
            log.error("获取税率异常", e);
            return taxItemId;
        }

        // billdate is cast to Date, so it must hold a Date or be empty.
        IDataModel model = this.getModel();
        Date billDate = (Date) model.getValue("billdate");
        QFilter activeQfilter = new QFilter("activedate", "<=", billDate);
        QFilter expQfilter = new QFilter("expdate", ">", billDate);
        expQfilter = QFilter.isNull("expdate").or(expQfilter);
        QFilter dataQFilter = expQfilter.and(activeQfilter);
        QFilter filter = new QFilter("taxrate", "=", val);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(dataQFilter);

        // queryOne returns a single row even when several rates match.
        DynamicObject obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] { filter });
        if (null != obj) {
            taxItemId = obj.get("id");
        }
        return taxItemId;
    }

    /**
     * Adds the entry id and model number columns to the base columns, then removes unwanted keys
     * and duplicates.
     */
    @Override
    protected void setColumn(ExcelDataEntity excelData) {
        super.setColumn(excelData);
        List<String> isExportProList = new ArrayList<>(excelData.getColumnKeyList());
        isExportProList.add("entryid");
        isExportProList.add("materialmodel");
        excelData.setColumnKeyList(isExportProList);
        this.removeUnValidColumnKey(excelData);
    }

    /**
     * Turns one row value into the text written to the sheet: the row id for entryid, the
     * material's model number for materialmodel, and a conversion by value type for every other
     * column.
     */
    public Object getRowVal(DynamicObject col, String column, int index) {
        Object val = "";
        Object columnVal = null;
        if ("entryid".equals(column)) {
            val = col.getLong("id");
        } else if ("materialmodel".equals(column)) {
            DynamicObject material = col.getDynamicObject("material");
            if (null == material) {
                // A row with no material shows a blank model number.
                return "";
            }
            val = material.get("modelnum");
        } else {
            try {
                // A failed read is logged and then handled as null, which shows as blank.
                columnVal = col.get(column);
            } catch (Exception e) {
                BizLog.log(String.format(ResManager.loadKDString("获取值失败：%1$s", "SouQuoteImportEdit_12", "scm-sou-formplugin"),
                        e.getMessage()));
            }
            if (columnVal == null) {
                val = "";
            } else if (null != columnVal && columnVal instanceof DynamicObject) {
                // 业务字段返回给用户编码或者名称之类的，而不是ID和Java对象
                if (column.equals("taxrateid")) {
                    // 税率单独处理，去掉末尾的零
                    val = ((DynamicObject) columnVal).getBigDecimal("taxrate");
                    val = ((BigDecimal) val).stripTrailingZeros().toPlainString();
                } else {
                    // Other base data shows the property chosen by getBdPro, such as number; a
                    // blank choice, as for flex fields, shows blank.
                    String bdPro = this.getBdPro(column);
                    val = StringUtils.isBlank(bdPro) ? "" : ((DynamicObject) columnVal).get(this.getBdPro(column));
                }
            } else if (columnVal instanceof BigDecimal) {
                // Zero is written as blank; on import a blank decimal cell becomes zero again.
                if (((BigDecimal) columnVal).compareTo(BigDecimal.ZERO) == 0) {
                    // 0不要展示
                    val = "";
                } else {
                    // Other decimals are rounded half up to the column scale, so 1.23456 with
                    // scale 4 becomes 1.2346.
                    val = ((BigDecimal) columnVal).setScale(getScale(col, column, index), RoundingMode.HALF_UP);
                }
            } else if (columnVal instanceof Boolean) {
                if ((boolean) columnVal) {
                    val = ResManager.loadKDString("是", "SouQuoteImportEdit_1", "scm-sou-formplugin");
                } else {
                    val = ResManager.loadKDString("否", "SouQuoteImportEdit_2", "scm-sou-formplugin");
                }
            } else if (columnVal instanceof Date) {
                IDataEntityProperty pro = this.findPro(column);
                if (pro instanceof DateTimeProp) {
                    // Date-times use the property's own format; plain dates use yyyy-MM-dd, the
                    // pattern getVal parses.
                    val = ((DateTimeProp) pro).getDateFormat().format(columnVal);
                } else {
                    val = DateUtil.date2str((Date) columnVal, "yyyy-MM-dd");
                }
            } else {
                val = columnVal;
            }
        }

        return val;
    }

    /**
     * Holds one scale per column name, filled by getScale; nothing shown ever clears it.
     */
    public Map<String, Integer> proScaleMap = new HashMap<>(8);

    /**
     * Returns the cached scale if there is one. Otherwise price fields take the currency's
     * priceprecision, amount fields take its amtprecision, and the default of 6 applies when the
     * field is of neither kind or getCurrency finds no currency for the row. The col argument is
     * not read.
     */
    public int getScale(DynamicObject col, String column, int rowIndex) {
        Integer cacheScale = proScaleMap.get(column);
        if (null != cacheScale) {
            return cacheScale;
        }
        int scale = 6;
        IDataEntityProperty pro = this.findPro(column);
        if (pro instanceof PriceProp) {
            DynamicObject currency = getCurrency(rowIndex);
            if (Objects.nonNull(currency)) {
                scale = currency.getInt("priceprecision");
            }
        } else if (pro instanceof AmountProp) {
            DynamicObject currency = getCurrency(rowIndex);
            if (Objects.nonNull(currency)) {
                scale = currency.getInt("amtprecision");
            }
        }

        proScaleMap.put(column, scale);
        return scale;
    }

    // 移除不需要显示的字段
    protected void removeUnValidColumnKey(ExcelDataEntity excelData) {
        // Drops every key that is not a property of the model's entity type, apart from entryid
        // and materialmodel. It also drops a fixed list of status, result, confirmation and
        // derived fields, then removes duplicates while keeping the first of each.
        IDataModel model = this.getModel();
        List<String> needRemoveColumn = new ArrayList<>(32);
        for (int i = 0; i < excelData.getColumnKeyList().size(); i++) {
            String column = excelData.getColumnKeyList().get(i);

            if ("entryid".equals(column)) {
                continue;
            }
            if ("materialmodel".equals(column)) {
                continue;
            }
            DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
            if (null == pro) {
                needRemoveColumn.add(column);
            }
        }

        needRemoveColumn.add("entryquotation");
        needRemoveColumn.add("amount");
        needRemoveColumn.add("taxrate");
        needRemoveColumn.add("tax");
        needRemoveColumn.add("taxamount");
        needRemoveColumn.add("result");
        needRemoveColumn.add("cfmqty");
        needRemoveColumn.add("cfmtaxrate");
        needRemoveColumn.add("cfmprice");
        needRemoveColumn.add("cfmtaxprice");
        needRemoveColumn.add("cfmtaxrateid");
        needRemoveColumn.add("cfmnote");

        needRemoveColumn.add("entrystatus");
        needRemoveColumn.add("entryreqorg");
        needRemoveColumn.add("exrate");
        needRemoveColumn.add("entrydelidate");
        needRemoveColumn.add("newestturns");
        needRemoveColumn.add("sumcompareqty");

        if (needRemoveColumn.size() == 0) {
            return;
        }
        List<String> newColumnKeyList = new ArrayList<>(excelData.getColumnKeyList());
        newColumnKeyList.removeAll(needRemoveColumn);
        newColumnKeyList = newColumnKeyList.stream().distinct().collect(Collectors.toList());

        excelData.setColumnKeyList(newColumnKeyList);
    }

    /**
     * Keys only the rows of the highest turn by their unique column value, and treats a blank
     * newestturns as 1. Example: turns 1, 2 and 2 key only the two rows of turn 2. rowIndex counts
     * every row, so the stored indexes stay model positions. At least one entry row is needed for
     * Collections.max.
     */
    protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(this.getEntryKey());
        List<Integer> turnsrList = new ArrayList<>();
        for (DynamicObject row : rows) {
            String newestturns = row.getString("newestturns");
            turnsrList.add(Integer.valueOf(StringUtils.isBlank(newestturns) ? "1" : newestturns));
        }
        Integer maxTurns = Collections.max(turnsrList);//最大轮次
        List<String> uniqueColumnList = this.getUniqueColumnList();
        int rowIndex = 0;
        DynamicObjectCollection cols = this.getModel().getEntryEntity(this.getEntryKey());
        for (DynamicObject col : cols) {
            String turnsValue = col.getString("newestturns");
            Integer newestturns = Integer.valueOf(StringUtils.isBlank(turnsValue) ? "1" : turnsValue);//有数据，取出newestturns的值；没数据，就默认为1
            if (newestturns.equals(maxTurns)) {
                String valStr = this.getGroupVal(col, uniqueColumnList);
                uniqueColumnColMap.put(valStr, col);
                columnIndexMap.put(valStr, rowIndex);
            }
            rowIndex += 1;
        }
    }

    // 设置excel表头
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        List<String> columnTitleList = new ArrayList<>();
        // Despite its name, this counts the titles written so far, giving each title's index for
        // setColumnTitleColor; a column that gets no title does not move it forward.
        Integer rowCount = 0;
        List<Integer> mustInputIndexList = new ArrayList<>();
        for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
            String column = excelDataEntity.getColumnKeyList().get(i);
            DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
            StringBuilder headTitileSb = new StringBuilder();
            if (null != pro) {
                String taxType = model.getDataEntity().getString("taxtype");
                if (("1".equals(taxType) || "3".equals(taxType)) && "taxprice".equals(column)) {
                    headTitileSb.append('*');
                    mustInputIndexList.add(rowCount);
                }
                if ("2".equals(taxType) && "price".equals(column)) {
                    headTitileSb.append('*');
                    mustInputIndexList.add(rowCount);
                }
                if ("taxrateid".equals(column)) {
                    mustInputIndexList.add(rowCount);
                }

                headTitileSb.append(pro.getDisplayName());
                if (excelDataEntity.isAddColumnKeyToHeader()) {
                    headTitileSb.append("${").append(column).append('}');
                }
                columnTitleList.add(headTitileSb.toString());
                rowCount++;
            } else {
                if (column.equals("entryid")) {
                    headTitileSb.append(ResManager.loadKDString("*(勿改勿删)", "SouQuoteImportEdit_13", "scm-sou-formplugin"));
                    mustInputIndexList.add(rowCount);
                    headTitileSb.append(ResManager.loadKDString("报价单分录ID", "SouQuoteImportEdit_14", "scm-sou-formplugin"));
                    if (excelDataEntity.isAddColumnKeyToHeader()) {
                        headTitileSb.append("${").append(column).append('}');
                    }
                    columnTitleList.add(headTitileSb.toString());
                    rowCount++;
                } else if (column.equals("materialmodel")) {
                    headTitileSb.append(ResManager.loadKDString("规格型号", "SouQuoteImportEdit_15", "scm-sou-formplugin"));
                    if (excelDataEntity.isAddColumnKeyToHeader()) {
                        headTitileSb.append("${").append(column).append('}');
                    }
                    columnTitleList.add(headTitileSb.toString());
                    rowCount++;
                }
            }
        }
        excelDataEntity.setExcelHeader(columnTitleList);

        this.setColumnTitleColor(excelDataEntity, mustInputIndexList);
    }


    /**
     * Picks the base data property shown on export: number for fields that are not base data,
     * blank for flex fields, the display property for entryrcvorg, and the number property
     * otherwise, or blank when there is none.
     */
    protected String getBdPro(String column) {
        String bdMatchPro = "number";

        IDataEntityProperty pro = this.findPro(column);
        if (pro instanceof BasedataProp) {
            if (pro instanceof FlexProp) {
                return "";
            }
            IDataEntityProperty numbProp = ((BasedataProp) pro).getNumbProp();
            if (pro.getName().equals("entryrcvorg")) {
                numbProp = ((BasedataProp) pro).getDispProp();
            }
            bdMatchPro = numbProp != null ? numbProp.getName() : "";
        }
        return bdMatchPro;
    }

}
