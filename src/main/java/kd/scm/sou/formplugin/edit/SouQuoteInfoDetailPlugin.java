/*
 * Renders a quote detail page for one sourcing comparison bill by filling an HTML template and
 * putting the result into a rich text editor. The displaymode field picks the template from the
 * form metadata. decorateContent drives the work: it swaps header placeholders for localized
 * labels and reads which sou_compare and sou_quote fields the template names. It then queries the
 * bill rows and the quotes with billstatus C for the same inquiry number, and parses the template
 * with Jsoup. prevParseTemplate widens the table with one column group per supplier and quote
 * turn; combineInfo turns each bill row into a placeholder-to-value map plus one totals map;
 * decorateContent clones the valuerow and sumrow template rows once per map. The bill id and
 * inquiry number are kept in the page cache so a displaymode change can rebuild the page.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.pds.common.util.PdsNoticeTplUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Keeps no state in fields between events; the page cache carries the bill id and inquiry number
 * from afterCreateNewData to propertyChanged, and every rebuild queries the database again.
 */
public class SouQuoteInfoDetailPlugin extends AbstractFormPlugin {
    private final static String LEFT_BRACE = "{";
    private final static String RIGHT_BRACE = "}";
    private final static String DOLLAR = "$";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // billId arrives as a custom parameter of the show parameter; when it is missing or empty
        // the editor is left untouched and nothing is cached.
        Object billId = formShowParameter.getCustomParams().get("billId");
        if (null == billId || StringUtils.isEmpty(String.valueOf(billId))) return;
        // Going through String.valueOf accepts either a Long or a numeric string; any other text
        // makes Long.valueOf throw NumberFormatException.
        Long id = Long.valueOf(String.valueOf(billId));
        // 寻源结果编号
        String inquiryno = (String) formShowParameter.getCustomParams().get("inquiryno");

        // 获取模板，包着其他业务处理
        String content = this.decorateContent(id, inquiryno);

        // Cached so that propertyChanged, which gets no custom parameters, can rebuild the same
        // bill later.
        getPageCache().put("billId", id.toString());
        getPageCache().put("inquiryno", inquiryno);
        // The key must match the rich text control on the form; its text is replaced wholesale,
        // and updateView pushes the new content to the client.
        RichTextEditor richText = (RichTextEditor) this.getControl("richtexteditorap");
        richText.setText(content);
        this.getView().updateView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only displaymode matters, because it selects both the template in getTemplate and,
        // through isshowInTax, whether prices are compared and shown tax-inclusive or
        // tax-exclusive.
        if (!"displaymode".equals(fieldKey)) return;
        String billId = getPageCache().get("billId");
        String inquiryno = getPageCache().get("inquiryno");
        // Relies on afterCreateNewData having cached billId; the whole page, including both
        // queries, is rebuilt rather than patched.
        String content = this.decorateContent(Long.parseLong(billId), inquiryno);
        RichTextEditor richText = (RichTextEditor) this.getControl("richtexteditorap");
        richText.setText(content);
        this.getView().updateView();
    }

    /**
     * Returns the filled HTML. It returns the template with only header labels replaced when the
     * template names no sou_compare field or the bill query finds no rows. It returns an empty
     * string when the template is blank or either argument is null.
     */
    private String decorateContent(Object billId, String inquiryNo) {
        // 获取模板
        String template = this.getTemplate();
        if (StringUtils.isNotBlank(template)) {

            // Header labels go in before the placeholder scan; the {headturn} label still holds
            // {turns}, which prevParseTemplate fills once per quote turn.
            template = this.replaceHeadTitle(template);

            // 获取模板中动态参数属于哪个数据实体，依据下面方法获取的动态参数继续取值
            Set<String> entityKeys = PdsNoticeTplUtil.getEntityKeySetByTpl(template);
            // With isFullText false the sets hold bare property paths, e.g.
            // {sou_compare$materialentry.qty} yields materialentry.qty under sou_compare, ready to
            // be joined into a query field list.
            Map<String, Set<String>> entityPropertyMap = this.getEntityPropertyMap(template, entityKeys, false);

            // 从数据库中查询数据
            if (billId != null && inquiryNo != null) {
                // The set is extended in place, so combineInfo later sees these added fields as
                // well; they supply currency, precision, history data and the link to quote
                // entries.
                Set<String> comparePropertys = entityPropertyMap.get("sou_compare");
                // Without any sou_compare placeholder there is nothing row-based to fill.
                if (comparePropertys == null) return template;
                comparePropertys.add("inquiryno");
                comparePropertys.add("curr");
                comparePropertys.add("org");
                comparePropertys.add("materialentry.srcentryid");
                comparePropertys.add("materialentry.material.id");
                comparePropertys.add("curr.priceprecision");
                comparePropertys.add("materialentry.hisminprice");
                comparePropertys.add("materialentry.dctrate");
                comparePropertys.add("materialentry.taxrate");
                comparePropertys.add("materialentry.material");
                comparePropertys.add("materialentry.exrate");
                comparePropertys.add("materialentry.entryquotation");

                // Ordering by materialentry.seq gives one flattened result row per material entry
                // in sequence order; combineInfo walks it backwards to offset the reverse order of
                // the Element.after inserts below.
                DynamicObjectCollection souCompareBill = QueryServiceHelper.query("sou_compare",
                        StringUtils.join(comparePropertys.toArray(), ","),
                        new QFilter[]{new QFilter("id", "=", billId)},
                        "materialentry.seq asc");
                // No bill rows: the template goes back with header labels only.
                if (souCompareBill == null || souCompareBill.isEmpty()) return template;

                // Maps a quote entry id to the quote's source entry id; filled by
                // prevParseTemplate, read by combineInfo.
                Map<String, String> inquryMap = new HashMap<>();
                // Kept quote rows grouped by source entry id, then supplier id; filled by
                // prevParseTemplate before combineInfo reads it.
                Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap = new HashMap<>();
                // Jsoup wraps the fragment in html, head and body elements, so the returned
                // outerHtml is a full document.
                Document document = Jsoup.parse(template);

                // key=寻源物料分录id value=最低报价记录
                HashMap<String, DynamicObject> lowestQuoteMap = new HashMap<>();

                // 预处理，找出供应商和轮次，还有每条物料的最低报价
                Map<String, String> valuePprecisionMap = prevParseTemplate(document, inquiryNo, entityPropertyMap, entryQuoteInfoMap, inquryMap, lowestQuoteMap, souCompareBill);

                // 组装参数，key=模板里的动态参数，value=实际值
                List<Map<String, Object>> resultList = combineInfo(souCompareBill, entryQuoteInfoMap, inquryMap, entityPropertyMap, lowestQuoteMap);

                // Zebra counter shared by every table: clones made at even counts get a grey
                // background. Because clones are inserted in reverse, the first clone made ends up
                // as the bottom row of its table.
                int i = 0;
                Elements table = document.select("table");
                for (Element element : table) {
                    Elements tr = element.select("tr");
                    // Only tables holding an element with id valuerow get per-entry rows; other
                    // tables go on to the sumrow step unchanged.
                    Element forthRow = element.getElementById("valuerow");
                    if (null != tr && !tr.isEmpty() && null != forthRow) {
                        // 动态行
                        for (Map<String, Object> map : resultList) {
                            // 合计的跳过
                            if (map.containsKey("issummap")) {
                                continue;
                            }
                            // Each entry gets a fresh clone of the template row, and the
                            // substitution is done on the clone's HTML text rather than on the
                            // DOM.
                            Element clone = forthRow.clone();
                            if (i % 2 == 0) {
                                String style = clone.attr("style");
                                style += "background-color:#F5F5F5;";
                                clone.attr("style", style);
                            }
                            i++;
                            String rex = clone.outerHtml();
                            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
                            String replace = rex;
                            while (iterator.hasNext()) {
                                Entry<String, Object> next = iterator.next();
                                // A key is applied only if its literal text appears in the row, so
                                // map entries without a cell in this row are ignored.
                                if (replace.contains(next.getKey())) {
                                    // Links a per-supplier value placeholder to its precision
                                    // placeholder, e.g. {123materialentry.taxprice2} to
                                    // {123materialentry.quotecurr.priceprecision2}; the precision
                                    // itself is then read from the same row map.
                                    String value = valuePprecisionMap.get(next.getKey());
                                    Object value1 = next.getValue();
                                    if (StringUtils.isNotBlank(value)) {
                                        Object precisition = map.get(value);
                                        if (value1 instanceof BigDecimal) {
                                            if (precisition instanceof Integer) {
                                                // Example: 12.3456 with precision 2 becomes 12.35
                                                // under HALF_UP; toPlainString then keeps large or
                                                // small values out of exponent notation.
                                                value1 = ((BigDecimal) value1).setScale((Integer) precisition, RoundingMode.HALF_UP);
                                            }
                                            value1 = ((BigDecimal) value1).toPlainString();
                                        }
                                    }

                                    // Values are HTML-escaped because they are spliced into raw
                                    // markup; a null value leaves an empty cell.
                                    replace = replace.replace(next.getKey(), next.getValue() == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(value1)));
                                }
                            }
                            // after() places the row directly behind the template row, so each new
                            // row lands above the ones inserted before it; with resultList in
                            // reverse bill order, the final rows read in ascending sequence.
                            forthRow.after(replace);
                        }
                        // The template row is dropped once all clones are in place.
                        forthRow.remove();
                    }

                    // 合计行
                    Element sumrow = element.getElementById("sumrow");
                    // The sumrow is filled only from the single totals map built by combineInfo.
                    if (null != tr && tr.size() > 0 && null != sumrow) {
                        // 动态行
                        for (Map<String, Object> map : resultList) {
                            // 非合计的跳过
                            if (!map.containsKey("issummap")) {
                                continue;
                            }
                            Element clone = sumrow.clone();
                            String rex = clone.outerHtml();
                            Iterator<Entry<String, Object>> iterator = map.entrySet().iterator();
                            String replace = rex;
                            while (iterator.hasNext()) {
                                Entry<String, Object> next = iterator.next();
                                if (replace.contains(next.getKey())) {
                                    Object value1 = next.getValue();
                                    // Zero totals render as blank cells rather than 0.
                                    if (value1 instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value1) == 0) {
                                        value1 = "";
                                    }
                                    replace = replace.replace(next.getKey(), next.getValue() == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(value1)));
                                }
                            }
                            sumrow.after(replace);
                        }
                        // The template total row is removed after its filled copy is inserted.
                        sumrow.remove();
                    }
                }
                return document.outerHtml();
            }
        }
        // Reached when the template is blank or the bill id or inquiry number is null.
        return "";
    }

    // 替换表头
    private String replaceHeadTitle(String template) {
        // Each header placeholder is swapped for a label loaded through ResManager.loadKDString
        // with its Chinese text and resource id; String.replace hits every occurrence. The closing
        // brace in each key stops, for example, {headtaxamount} from matching inside
        // {headtaxamounttitle}.
        template = template.replace("{headseq}", ResManager.loadKDString("序号", "SouQuoteInfoDetailPlugin_0", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headrecorg}", ResManager.loadKDString("收货组织", "SouQuoteInfoDetailPlugin_1", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headmaterialcode}", ResManager.loadKDString("物料编码", "SouQuoteInfoDetailPlugin_2", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headmaterialname}", ResManager.loadKDString("物料名称", "SouQuoteInfoDetailPlugin_3", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headmaterialmodel}", ResManager.loadKDString("规格型号", "SouQuoteInfoDetailPlugin_4", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headunit}", ResManager.loadKDString("计量单位", "SouQuoteInfoDetailPlugin_5", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headqty}", ResManager.loadKDString("数量", "SouQuoteInfoDetailPlugin_6", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headwinprice}", ResManager.loadKDString("中标信息(报价币)", "SouQuoteInfoDetailPlugin_7", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headlowestprice}", ResManager.loadKDString("最低报价(结算币)", "SouQuoteInfoDetailPlugin_8", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headhislowprice}", ResManager.loadKDString("历史最低价(结算币)", "SouQuoteInfoDetailPlugin_9", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headsuppricelog}", ResManager.loadKDString("供应商报价记录（报价币）", "SouQuoteInfoDetailPlugin_10", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headwinsupplier}", ResManager.loadKDString("中标供应商", "SouQuoteInfoDetailPlugin_11", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headwindtaxprice}", ResManager.loadKDString("中标含税单价", "SouQuoteInfoDetailPlugin_12", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headwintaxamount}", ResManager.loadKDString("中标价税合计", "SouQuoteInfoDetailPlugin_13", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headsupplier}", ResManager.loadKDString("供应商", "SouQuoteInfoDetailPlugin_14", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headtaxprice}", ResManager.loadKDString("含税单价", "SouQuoteInfoDetailPlugin_15", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headtaxamount}", ResManager.loadKDString("价税合计", "SouQuoteInfoDetailPlugin_16", "scm-sou-formplugin", new Object[0]));
        // This label still contains the {turns} placeholder; prevParseTemplate replaces it in each
        // cloned turn header cell.
        template = template.replace("{headturn}", ResManager.loadKDString("第{turns}轮", "SouQuoteInfoDetailPlugin_17", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headtaxunitprice}",ResManager.loadKDString("含税单价", "SouQuoteInfoDetailPlugin_24", "", new Object[0]));
        template = template.replace("{headtaxamounttitle}", ResManager.loadKDString("价税合计=含税单价*本次询价数量。", "SouQuoteInfoDetailPlugin_18", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headtaxunitamount}", ResManager.loadKDString("价税合计", "SouQuoteInfoDetailPlugin_26", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headquoteprice}",ResManager.loadKDString("含税单价", "SouQuoteInfoDetailPlugin_25", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headquotetaxamount}",ResManager.loadKDString("价税合计", "SouQuoteInfoDetailPlugin_27", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{bottomsum}", ResManager.loadKDString("合计", "SouQuoteInfoDetailPlugin_19", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headwindprice}", ResManager.loadKDString("中标单价", "SouQuoteInfoDetailPlugin_20", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headwinamount}", ResManager.loadKDString("中标金额", "SouQuoteInfoDetailPlugin_21", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headprice}", ResManager.loadKDString("单价", "SouQuoteInfoDetailPlugin_22", "scm-sou-formplugin", new Object[0]));
        template = template.replace("{headamount}", ResManager.loadKDString("金额", "SouQuoteInfoDetailPlugin_23", "scm-sou-formplugin", new Object[0]));
        return template;
    }

    // 预解析模板，展开供应商和轮次的多列参数，返回值是动态参数与其精度参数的对应关系
    private Map<String, String> prevParseTemplate(Document document,
                                                  String inquiryNo,
                                                  Map<String, Set<String>> entityPropertyMap,
                                                  Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap,
                                                  Map<String, String> inquryMap,
                                                  Map<String, DynamicObject> lowestQuoteMap,
                                                  DynamicObjectCollection compareBill

    ) {
        // The sou_quote field set comes from the template and is extended in place with the fields
        // used below for grouping, de-duplication, currency conversion and the lowest-quote pick;
        // combineInfo later iterates this same set.
        Set<String> quotePropertys = entityPropertyMap.get("sou_quote");
        quotePropertys.add("supplier.id");
        quotePropertys.add("supplier.name");
        quotePropertys.add("materialentry.quoturns");
        quotePropertys.add("materialentry.amount");
        quotePropertys.add("materialentry.price");
        quotePropertys.add("materialentry.id");
        quotePropertys.add("materialentry.srcentryid");
        quotePropertys.add("materialentry.material.id");
        quotePropertys.add("materialentry.exrate");
        quotePropertys.add("materialentry.entryquotation");
        quotePropertys.add("materialentry.entrystatus");
        quotePropertys.add("materialentry.quotecurr.priceprecision");
        quotePropertys.add("materialentry.quotecurr.amtprecision");
        quotePropertys.add("turns");
        // Filled by processQuoteTableCell: each key is a per-supplier, per-turn value placeholder
        // and each value the placeholder of its precision.
        Map<String, String> valuePprecisionMap = new HashMap<>(1);
        QFilter qFilter = new QFilter("inquiryno", "=", inquiryNo);
        qFilter.and("billstatus", "=", "C");
        // Sorting by supplier, then turns ascending, then auditdate descending means the first row
        // met for a given supplier, entry and turn is the most recently audited one; the
        // de-duplication below keeps exactly that row.
        DynamicObjectCollection quoteInfos = QueryServiceHelper.query("sou_quote", StringUtils.join(quotePropertys.toArray(), ","),
                new QFilter[]{qFilter
                }, "supplier.id desc,turns asc,auditdate desc");
        // 供应商，key=供应商id，value=供应商名称
        Map<Long, String> supplierNameMap = new HashMap<>();
        // 供应商轮次，key=供应商id，value=轮次的集合
        Map<Long, Set<String>> supplierCount = new HashMap<>();
        // 处理重复轮次数据，key=供应商id，value=寻源物料分录id+“-”+轮次的集合
        Map<Long, Set<String>> dumpQuote = new HashMap<>();
        // 总列数
        int colSpan = 0;

        // 最低报价以单据的币别精度为基准
        int currprecision = this.getCurrprecision(compareBill);
        // A single pass builds supplier names, the distinct turns per supplier, the quote groups
        // and the lowest converted price per source entry.
        for (DynamicObject quoteInfo : quoteInfos) {
            long supplierId = quoteInfo.getLong("supplier.id");
            // 供应商id映射供应商名称
            supplierNameMap.put(supplierId, quoteInfo.getString("supplier.name"));
            String srcEntryId = quoteInfo.getString("materialentry.srcentryid");
            // The sets are insertion-ordered, so each supplier's turns stay in the ascending order
            // of the query and its turn columns follow that order.
            Set quoteTurns = this.getOrCreateSet(supplierCount, supplierId);
            Set quoEntryIdSet = this.getOrCreateSet(dumpQuote, supplierId);
            // Example key 5001-2 stands for source entry 5001 in turn 2 of this supplier.
            String dumpKey = srcEntryId + "-" + quoteInfo.getString("turns");
            // 过滤相同供应商且相同轮次
            if (quoEntryIdSet.contains(dumpKey)) continue;
            quoEntryIdSet.add(dumpKey);
            //如果轮次存在，直接判断，不然两轮次报价供应商也会随之变大
            if (!quoteTurns.contains(quoteInfo.getString("turns"))) {
                // colSpan counts distinct supplier-turn pairs: supplier A quoting turns 1 and 2
                // plus supplier B quoting turn 1 gives 3.
                colSpan++;
            }
            quoteTurns.add(quoteInfo.getString("turns"));
            // 报价物料分录id和寻源物料分录id映射
            inquryMap.put(quoteInfo.getString("materialentry.id"), srcEntryId);
            // 分组每条询价物料分录报价记录，供应商-》轮次
            this.groupQuoteInfo(srcEntryId, supplierId, entryQuoteInfoMap, quoteInfo);

            // 以下是报价最低数据
            if ("A".equals(quoteInfo.getString("materialentry.entrystatus"))) {
                // Only entries with entrystatus A compete for the lowest quote. A missing or zero
                // exchange rate falls back to 1.
                BigDecimal exrate = quoteInfo.getBigDecimal("materialentry.exrate");
                if (null == exrate || exrate.compareTo(BigDecimal.ZERO) == 0) {
                    exrate = BigDecimal.ONE;
                }
                String quotation = quoteInfo.getString("materialentry.entryquotation");
                if (quotation == null || quotation.isEmpty()) {
                    // An empty quotation flag is passed to the conversion as 0.
                    quotation = "0";
                }
                int pricescale = quoteInfo.getInt("materialentry.quotecurr.priceprecision");
                BigDecimal price;
                //isshowInTax为true，按含税比较报价，为false，按未税比较报价
                if (this.isshowInTax()) {
                    //转换为结算币
                    price = MultCurrencyCalImpl.convertByExrate(quoteInfo.getBigDecimal("materialentry.taxprice"), exrate, currprecision, quotation);
                    // The converted settlement-currency price is written back into the quote row.
                    // The comparison below and combineInfo's lowest price both read it, and so
                    // does any per-supplier cell showing this field, since the same row object
                    // sits in entryQuoteInfoMap.
                    quoteInfo.set("materialentry.taxprice", price);
                } else {
                    //转换为结算币
                    price = MultCurrencyCalImpl.convertByExrate(quoteInfo.getBigDecimal("materialentry.price"), exrate, currprecision, quotation);
                    quoteInfo.set("materialentry.price", price);
                }
                String srcentryid = quoteInfo.getString("materialentry.srcentryid");
                // The first eligible quote for an entry is kept until one with a strictly lower
                // converted price appears; ties keep the earlier row.
                DynamicObject quoteData = lowestQuoteMap.get(srcentryid);
                if (quoteData == null) {
                    lowestQuoteMap.put(srcentryid, quoteInfo);
                } else {
                    BigDecimal oldtaxprice;
                    if (this.isshowInTax()) {
                        oldtaxprice = quoteData.getBigDecimal("materialentry.taxprice");
                    } else {
                        oldtaxprice = quoteData.getBigDecimal("materialentry.price");
                    }
                    if (price.compareTo(oldtaxprice) < 0) {
                        lowestQuoteMap.put(srcentryid, quoteInfo);
                    }
                }
            }
        }

        // Second phase works on the DOM: every table with a supplierlist cell gets its quote
        // columns expanded.
        Elements table = document.select("table");
        // Both entity keys are scanned in full-text mode so the value row's placeholders keep
        // their entity prefix, e.g. sou_quote$materialentry.taxprice.
        Set<String> priceInfoSet = new HashSet<>(1024);
        // 值行中动态参数的全文
        Set<String> quoteValueInfos = null;
        for (Element element : table) {
            // 供应商和轮次不规律列数处理
            Elements tr = element.select("tr");
            Element supplierlist = element.getElementById("supplierlist");
            Element forthRow = element.getElementById("valuerow");
            if (tr == null || tr.size() <= 0 || supplierlist == null) continue;
            // 按轮次总数设置供应商报价记录的跨列数
            this.dealColSpan(supplierlist, colSpan);
            // Runs after dealColSpan, which has multiplied the supplierlist cell's colspan by the
            // total turn count.
            priceInfoSet.add("sou_quote");
            priceInfoSet.add("sou_compare");
            // 获取对应关系
            Map<String, Set<String>> quoteInfoTdId = this.getEntityPropertyMap(forthRow.outerHtml(), priceInfoSet, true);
            quoteValueInfos = new LinkedHashSet<>();
            Iterator<Entry<String, Set<String>>> iterator1 = quoteInfoTdId.entrySet().iterator();
            // Full-text sou_quote placeholders of the value row; processQuoteTableCell checks each
            // cell's precision class against this set.
            Set<String> quotePropertySets = quoteInfoTdId.get("sou_quote");

            while (iterator1.hasNext()) {
                Entry<String, Set<String>> next = iterator1.next();
                quoteValueInfos.addAll(next.getValue());
            }
            // 动态参数所在单元格
            List<Element> quoteTds = new ArrayList<>(1);
            if (quoteValueInfos != null) {
                for (String quoteValueInfo : quoteValueInfos) {
                    // Cells that repeat per supplier and turn carry the full placeholder text as
                    // their id; placeholders with no such cell are skipped.
                    Element elementById = element.getElementById(quoteValueInfo);
                    if (elementById == null) continue;
                    quoteTds.add(elementById);
                }
            }
            // Template cells found by id: the supplier header, the two price header cells, a
            // spacer, the per-turn total and the turn header. Each is cloned per supplier or per
            // turn, and the originals are removed once all suppliers are done.
            Element suppliername = element.getElementById("suppliername");
            Element quoteprice = element.getElementById("quoteprice");
            Element quotetaxprice = element.getElementById("quotetaxprice");
            Element emptyvalue = element.getElementById("emptyvalue");
            Element sumquote = element.getElementById("sumquote");
            Element quotenum = element.getElementById("quotenum");
            // Tables without a suppliername cell keep their template cells untouched.
            if (suppliername == null) continue;
            Iterator<Entry<Long, Set<String>>> iterator = supplierCount.entrySet().iterator();
            int count = 0;
            while (iterator.hasNext()) {
                Entry<Long, Set<String>> next = iterator.next();
                // The clone loses its id so later getElementById calls still reach the template
                // cell; its colspan is multiplied by this supplier's turn count.
                Element supplierName = suppliername.clone();
                supplierName.removeAttr("id");
                this.dealColSpan(supplierName, next.getValue().size());
                String supplierValue = supplierNameMap.get(next.getKey());
                supplierName = this.replaceSpanText(supplierName, "{supplier}", supplierValue);

                suppliername.parent().appendChild(supplierName);

                Set<String> value = next.getValue();
                String[] objects = value.toArray(new String[0]);
                // Without repeatable value cells no turn columns are made, though the supplier
                // header is still added.
                if (quoteTds == null || quoteTds.size() <= 0) continue;
                for (String quoteNumValue : objects) {
                    count += 1;
                    // 轮次
                    Element quotenumClon = quotenum.clone();
                    quotenumClon.removeAttr("id");
                    // The turn header text gets this turn's value in place of {turns}.
                    quotenumClon = this.replaceSpanText(quotenumClon, "{turns}", quoteNumValue);
                    quotenum.parent().appendChild(quotenumClon);

                    Iterator<Element> iterator2 = quoteTds.iterator();
                    Element quotepriceclone = quoteprice.clone();
                    Element quotetaxpriceclone = quotetaxprice.clone();
                    Element emptyvalueclone = emptyvalue.clone();
                    Element sumquoteclone = sumquote.clone();
                    // 合计单元格的动态参数拼上供应商id和轮次
                    sumquoteclone = this.replaceSpanText(sumquoteclone, "{", "{" + next.getKey());
                    // Example: for supplier 123 and turn 2 a total placeholder such as
                    // {materialentry.taxamount} becomes {123materialentry.taxamount2}, the key
                    // under which combineInfo sums that supplier's turn.
                    sumquoteclone = this.replaceSpanText(sumquoteclone, "}", quoteNumValue + "}");

                    // Clones are appended to the end of their template rows, so columns run
                    // supplier by supplier and turn by turn; the tax price clone joins the same
                    // row as the price clone.
                    quoteprice.parent().appendChild(quotepriceclone);
                    quotepriceclone.parent().appendChild(quotetaxpriceclone);
                    emptyvalue.parent().appendChild(emptyvalueclone);
                    sumquote.parent().appendChild(sumquoteclone);

                    while (iterator2.hasNext()) {
                        Element quoteTd = iterator2.next();
                        if (null == quoteTd) continue;
                        // processQuoteTableCell may remove a cell from quoteTds through this
                        // iterator; such a cell is not cloned for later suppliers or turns.
                        this.processQuoteTableCell(iterator2, quoteTd, next, quoteNumValue, quotePropertySets, valuePprecisionMap);
                    }
                }
            }
            // 移除模板中的这几个列
            quoteprice.remove();
            quotetaxprice.remove();
            emptyvalue.remove();
            sumquote.remove();
            suppliername.remove();
            quotenum.remove();
            // Only cells still in quoteTds are removed here; cells dropped by
            // processQuoteTableCell stay in the value row as single shared columns.
            for (Element quoteTd : quoteTds) {
                if (null == quoteTd) continue;
                quoteTd.remove();
            }
        }

        // One map serves all tables; decorateContent uses it to round per-supplier decimal values.
        return valuePprecisionMap;
    }

    /**
     * Clones one value cell for a supplier and turn, rewriting its placeholder and precision
     * class. The id is the full placeholder, e.g. sou_quote$materialentry.taxprice, and the class
     * may name a precision placeholder. For supplier 123 and turn 2 the clone shows
     * {123materialentry.taxprice2}, gets class {123materialentry.quotecurr.priceprecision2}, and
     * valuePprecisionMap links the two. If the class names a placeholder absent from the value
     * row's sou_quote set, the cell leaves quoteTds, keeps its original placeholder, and its class
     * is recorded as its precision key.
     */
    private void processQuoteTableCell(Iterator<Element> iterator2, Element quoteTd, Entry<Long, Set<String>> next, String quoteNumValue, Set<String> quotePropertySets, Map<String, String> valuePprecisionMap) {
        Element priceClone = quoteTd.clone();
        //移除id，不然id相同后续获取elementById的元素会有问题
        String property = priceClone.attr("id");
        priceClone.removeAttr("id");
        if (StringUtils.isNotBlank(property)) {
            // An id without a $ separator is not a placeholder, so the cell is not cloned.
            String[] entrys = property.split("\\$");
            if (entrys.length > 1) {
                String aClass = priceClone.attr("class");
                if (StringUtils.isNotBlank(aClass)) {
                    // The braces are stripped so the class text can be compared with the full-text
                    // placeholders, which are stored without braces.
                    String replace = aClass.replace("{", "").replace("}", "");
                    String[] classInfos = replace.split("\\$");
                    if (classInfos.length > 1) {
                        if (!quotePropertySets.contains(replace)) {
                            // 不包含，和sou_quote对比找不到字段
                            valuePprecisionMap.put("{" + property + "}", priceClone.attr("class"));
                            quoteTd.removeAttr("id");
                            //移除当前单元格，不然id相同后续获取elementById的元素会有问题
                            iterator2.remove();
                            return;
                        }
                        // classInfos[1] is the precision field path, wrapped with supplier id and
                        // turn the same way as the value placeholder.
                        priceClone.attr("class", "{" + next.getKey() + classInfos[1] + quoteNumValue + "}");
                        //组装供应商精度对应关系
                        valuePprecisionMap.put("{" + next.getKey() + entrys[1] + quoteNumValue + "}", priceClone.attr("class"));
                    }
                }
                // entrys[0] is the entity key; the second replace touches every closing brace in
                // the cell's spans, so all placeholders in the cell get the turn suffix.
                priceClone = this.replaceSpanText(priceClone, "{" + entrys[0] + "$", "{" + next.getKey());
                priceClone = this.replaceSpanText(priceClone, "}", quoteNumValue + "}");
                quoteTd.parent().appendChild(priceClone);
            }
        }
    }

    private int getCurrprecision(DynamicObjectCollection compareBill) {
        int precision = 6;
        // The caller has already ensured the collection is non-empty; the default 6 applies only
        // when the first row is null, otherwise the bill currency's price precision is used.
        DynamicObject compare = compareBill.get(0);
        if (compare == null) return precision;
        return compare.getInt("curr.priceprecision");
    }

    // jsoup替换span的文本动态参数
    private Element replaceSpanText(Element element, String oldValue, String value) {
        // Jsoup's select includes the element itself when it is a span. Each span's text is
        // replaced and written back with Element.text, which swaps the span's children for plain
        // text, so any markup inside a span is lost.
        Elements spans = element.select("span");
        List<Element> elements = new ArrayList<>(1);
        // Null arguments become empty strings, so a supplier without a name renders as a blank
        // header.
        value = value == null ? "" : value;
        oldValue = oldValue == null ? "" : oldValue;
        if (spans == null) {
            elements.add(element);
            return element;
        }
        elements.addAll(spans);
        for (Element el : elements) {
            if (el != null && el.text() != null) {
                String replace = el.text().replace(oldValue, value);
                el.text(replace);
            }
        }
        return element;
    }

    // 分组
    private void groupQuoteInfo(String srcEntryId, long supplierId, Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap, DynamicObject quoteInfo) {
        // Two-level grouping, source entry id then supplier id; rows are appended in query order,
        // so each supplier's list runs from its lowest turn upward after de-duplication.
        Map<Long, List<DynamicObject>> supplierQuoteInfoMap = entryQuoteInfoMap.get(srcEntryId);
        if (supplierQuoteInfoMap == null) {
            supplierQuoteInfoMap = new HashMap<>(1);
            entryQuoteInfoMap.put(srcEntryId, supplierQuoteInfoMap);
        }
        List<DynamicObject> dynamicObjects = supplierQuoteInfoMap.get(supplierId);
        if (dynamicObjects == null) {
            dynamicObjects = new ArrayList<>(1);
            supplierQuoteInfoMap.put(supplierId, dynamicObjects);
        }
        dynamicObjects.add(quoteInfo);
    }

    // 计算colspan
    private void dealColSpan(Element el, int num) {
        // Multiplies the existing colspan, 1 when absent, by num: colspan 2 with 3 turns becomes
        // 6.
        String colspan = el.attr("colspan");
        Integer col = 1;
        if (StringUtils.isNotBlank(colspan)) {
            col = Integer.valueOf(colspan);
        }
        el.attr("colspan", String.valueOf(num * col));
    }

    /**
     * Returns the set for the key, creating an insertion-ordered one on first use.
     */
    private Set getOrCreateSet(Map<Long, Set<String>> storeMap, Long infoKey) {
        Set<String> setInfo = storeMap.get(infoKey);
        if (setInfo == null) {
            setInfo = new LinkedHashSet<>();
            storeMap.put(infoKey, setInfo);
        }
        return setInfo;
    }

    /**
     * 传进来的是动态参数模板，返回值中的key=实体，value=属性名称
     *
     * @param template   模板
     * @param entityKeys 实体标识
     * @param isFullText 是否获取全部的值，是就返回map的value为完整的动态参数
     */
    private Map<String, Set<String>> getEntityPropertyMap(String template, Set<String> entityKeys, boolean isFullText) {
        // Scans each {...} with no inner closing brace, splits its content on $ and keeps it only
        // if the first part is one of entityKeys. In property mode the second part is kept, so
        // {sou_quote$materialentry.price} gives materialentry.price; in full-text mode the whole
        // content is kept. Sets keep template order, and null entityKeys yield an empty map.
        Map<String, Set<String>> resultMap = new HashMap<>(16);
        if (template == null || "".equals(template)) return resultMap;
        String regex = "\\{[^}]*\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(template);

        while (m.find()) {
            String g = m.group();
            String fieldContext = g.substring(1, g.length() - 1);
            String[] proTexts = fieldContext.split("\\$");
            if (entityKeys != null && entityKeys.contains(proTexts[0])) {
                Set<String> propertySets = resultMap.get(proTexts[0]);
                if (propertySets == null) {
                    propertySets = new LinkedHashSet<>();
                    resultMap.put(proTexts[0], propertySets);
                }
                // A placeholder with no $ still creates an empty set for its entity in property
                // mode.
                if (proTexts.length > 1 && !isFullText) {
                    propertySets.add(proTexts[1]);
                } else if (isFullText) {
                    propertySets.add(fieldContext);
                }
            }
        }

        return resultMap;
    }

    // 获取模板
    private String getTemplate() {
        // Reads the HTML of a static control in the sou_quoteinfo_detail form metadata: htmlap for
        // displaymode 1, htmlap1 for 2. Any other mode, or no matching control, leaves the
        // template empty, which makes decorateContent return an empty string.
        FormMetadata quoteMetaData = MetaDataUtil.getFormMetaData("sou_quoteinfo_detail");
        List<ControlAp<?>> items = quoteMetaData.getItems();

        String displaymode = (String) this.getModel().getValue("displaymode");
        String template = "";

        for (ControlAp<?> item : items) {
            if ("htmlap".equals(item.getKey()) && "1".equals(displaymode)) {
                template = ((HtmlAp) item).getHtmlContent();
                break;
            } else if ("htmlap1".equals(item.getKey()) && "2".equals(displaymode)) {
                template = ((HtmlAp) item).getHtmlContent();
                break;
            }
        }
        return template;
    }

    // 最终使用的数据
    private List<Map<String, Object>> combineInfo(DynamicObjectCollection souCompareBill,
                                                  Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap,
                                                  Map<String, String> inquryMap,
                                                  Map<String, Set<String>> entityPropertyMap,
                                                  Map<String, DynamicObject> lowestQuoteMap) {
        // Builds one placeholder map per bill row plus a final totals map flagged issummap. Row
        // maps hold {sou_compare$field} values, per-supplier-turn values under
        // {supplierId+field+turn}, and the plain keys lowestpricesup, lowestprice,
        // lowesttaxamount, hisminprice, hislowesttaxamount and hisinfosign. Rows are visited from
        // last to first.
        List<Map<String, Object>> list = new ArrayList<>(souCompareBill.size());
        Set<String> propertys = entityPropertyMap.get("sou_compare");
        Set<String> quotePropertys = entityPropertyMap.get("sou_quote");
        // Property names of the flattened query result, such as materialentry.qty, are matched
        // against the template's field set.
        DataEntityPropertyCollection properties = souCompareBill.getDynamicObjectType().getProperties();
        Map<String, Object> summap = new HashMap<>();
        summap.put("issummap", true);
        // If the template names no sou_compare field the list is empty, without even a totals map.
        if (propertys == null || propertys.size() < 1) return list;
        Map<String, Map<String, Object>> hisLowestInfo = this.getHisLowestInfo(souCompareBill);
        for (int i = souCompareBill.size() - 1; i >= 0; i--) {
            DynamicObject row = souCompareBill.get(i);
            Map<String, Object> map = new HashMap<>(16);
            for (IDataEntityProperty property : properties) {//公共字段
                if (propertys.contains(property.getName())) {
                    map.put("{sou_compare$" + property.getName() + "}", row.get(property.getName()));
                }
                Object propertyValue = row.get(property.getName());
                // Entry amount and tax amount are rounded to the row's quote-currency amount
                // precision before summing, so the total matches the shown values; the key looks
                // like sou_compare_materialentry.taxamount_sum.
                boolean isSumProperty = "materialentry.taxamount".equals(property.getName()) || "materialentry.amount".equals(property.getName());
                if (propertyValue instanceof BigDecimal && isSumProperty) {
                    BigDecimal bigdecimalProp = (BigDecimal) propertyValue;
                    bigdecimalProp = bigdecimalProp.setScale(row.getInt("materialentry.quotecurr.amtprecision"), RoundingMode.HALF_UP);
                    String key = "sou_compare_" + property.getName() + "_sum";
                    if (summap.get(key) == null) {
                        summap.put(key, bigdecimalProp);
                    } else {
                        BigDecimal sumvalue = bigdecimalProp.add((BigDecimal) summap.get(key));
                        summap.put(key, sumvalue);
                    }
                }
            }
            list.add(map);
            // 最低报价和历史最低价
            String quoteEntryId = row.getString("materialentry.srcentryid");
            // The bill row's srcentryid is looked up as a quote entry id to reach the source entry
            // id that keys both lowestQuoteMap and entryQuoteInfoMap.
            String quoteEntrySrcEntryId = inquryMap.get(quoteEntryId);
            DynamicObject quoteinfo = lowestQuoteMap.get(quoteEntrySrcEntryId);
            Map<String, Object> hisInfoMap = hisLowestInfo.get(row.getString("materialentry.material"));
            if (hisInfoMap != null) {
                BigDecimal hislowesttaxamount = (BigDecimal) hisInfoMap.get("hislowesttaxamount");
                this.dealSum(summap, hislowesttaxamount, "sumhislowesttaxamount");
            } else {
                // Rows without history add zero, so the total key always exists once any row is
                // processed.
                this.dealSum(summap, BigDecimal.ZERO, "sumhislowesttaxamount");
            }

            // 多轮次多供应商的数据
            String srcentryid = row.getString("materialentry.srcentryid");
            String inquiryEntryId = inquryMap.get(srcentryid);

            Map<Long, List<DynamicObject>> quoteInfoMap = entryQuoteInfoMap.get(inquiryEntryId);

            // Rows with no matching quotes keep only their sou_compare values; their lowest and
            // history placeholders are left as written.
            if (quoteInfoMap == null) continue;

            Iterator<Entry<Long, List<DynamicObject>>> iterator = quoteInfoMap.entrySet().iterator();
            // Runs across all suppliers and turns of this row; only the first step adds to
            // sumlowesttaxamount, so each row adds its lowest amount once.
            int count = 0;
            while (iterator.hasNext()) {
                Entry<Long, List<DynamicObject>> next = iterator.next();
                if (next == null) continue;
                for (DynamicObject value : next.getValue()) {
                    count += 1;
                    // 轮次
                    String turns = value.getString("turns");
                    DataEntityPropertyCollection quoteProperties = value.getDataEntityType().getProperties();
                    for (String property : quotePropertys) {
                        if (quoteProperties.containsKey(property)) {
                            Object quoteValue = value.get(property);
                            // Example: supplier 123, field materialentry.taxprice, turn 2 gives
                            // key {123materialentry.taxprice2}, matching the cell made by
                            // processQuoteTableCell.
                            map.put("{" + next.getKey() + property + turns + "}", quoteValue);
                            // Every decimal field is also summed per supplier and turn at the
                            // quote's amount precision under the same key, which the sumquote
                            // cells display.
                            if (quoteValue instanceof BigDecimal) {
                                BigDecimal sumvalue = (BigDecimal) summap.get("{" + next.getKey() + property + turns + "}");
                                BigDecimal taxamountValue = (BigDecimal) quoteValue;
                                taxamountValue = taxamountValue.setScale(value.getInt("materialentry.quotecurr.amtprecision"), RoundingMode.HALF_UP);
                                if (sumvalue == null) {
                                    summap.put("{" + next.getKey() + property + turns + "}", taxamountValue);
                                } else {
                                    summap.put("{" + next.getKey() + property + turns + "}", taxamountValue.add(sumvalue));
                                }
                            }
                            int priceScale = row.getInt("curr.priceprecision");
                            int amtScale = row.getInt("curr.amtprecision");
                            // materialentry.id was added to the quote set by prevParseTemplate, so
                            // this block runs once per quote row and rewrites the same lowest and
                            // history values each time.
                            if ("materialentry.id".equals(property)) {
                                if (quoteinfo != null) {
                                    map.put("lowestpricesup", quoteinfo.getString("supplier.name"));
                                    if (this.isshowInTax()) {
                                        // Precisions come from the bill's settlement currency.
                                        // Example: converted tax price 12.345 at price precision 2
                                        // gives 12.35, times qty 4 gives 49.40 at amount precision
                                        // 2.
                                        BigDecimal taxpriceValue = quoteinfo.getBigDecimal("materialentry.taxprice").setScale(priceScale, RoundingMode.HALF_UP);
                                        BigDecimal taxamountValue = taxpriceValue.multiply(row.getBigDecimal("materialentry.qty")).setScale(amtScale, RoundingMode.HALF_UP);
                                        map.put("lowestprice", taxpriceValue);
                                        map.put("lowesttaxamount", taxamountValue);
                                        if (count == 1) {
                                            this.dealSum(summap, taxamountValue, "sumlowesttaxamount");
                                        }
                                    } else {
                                        BigDecimal priceValue = quoteinfo.getBigDecimal("materialentry.price").setScale(priceScale, RoundingMode.HALF_UP);
                                        BigDecimal amountValue = priceValue.multiply(row.getBigDecimal("materialentry.qty")).setScale(amtScale, RoundingMode.HALF_UP);
                                        map.put("lowestprice", priceValue);
                                        map.put("lowesttaxamount", amountValue);
                                        if (count == 1) {
                                            this.dealSum(summap, amountValue, "sumlowesttaxamount");
                                        }
                                    }

                                }
                                if (hisInfoMap != null) {
                                    // A zero historical price means no history, so all three cells
                                    // are blanked.
                                    if (BigDecimal.ZERO.compareTo((BigDecimal) hisInfoMap.get("hisminprice")) == 0) {
                                        map.put("hisminprice", "");
                                        map.put("hislowesttaxamount", "");
                                        map.put("hisinfosign", "");
                                    } else {
                                        BigDecimal hisminprice = (BigDecimal) hisInfoMap.get("hisminprice");
                                        // stripTrailingZeros drops padding, e.g. 8.5000 is shown
                                        // as 8.5.
                                        map.put("hisminprice", hisminprice.stripTrailingZeros().toPlainString());
                                        map.put("hislowesttaxamount", hisInfoMap.get("hislowesttaxamount"));
                                        map.put("hisinfosign", hisInfoMap.get("hisinfosign"));
                                    }
                                } else {
                                    map.put("hisminprice", "");
                                    map.put("hislowesttaxamount", "");
                                    map.put("hisinfosign", "");
                                }
                            }

                        }

                    }

                }
            }

        }
        // The totals map goes last; the value-row loop skips it and only the sumrow uses it.
        list.add(summap);
        return list;
    }

    // 显示含税
    private boolean isshowInTax() {
        // Mode 1 compares and shows tax-inclusive prices; any other value, including null, means
        // tax-exclusive.
        Object displaymode = getModel().getValue("displaymode");
        if ("1".equals(displaymode)) {
            return true;
        }
        return false;
    }

    private void dealSum(Map<String, Object> summap, BigDecimal taxprice, String key) {
        // Keeps a running total under key; the first amount is stored as given.
        Object lowestprice_sum = summap.get(key);
        if (lowestprice_sum == null) {
            summap.put(key, taxprice);
        } else {
            summap.put(key, taxprice.add((BigDecimal) lowestprice_sum));
        }

    }

    // 获取历史最低价数据
    private Map<String, Map<String, Object>> getHisLowestInfo(DynamicObjectCollection souCompareBill) {
        // Returns, per material value, the historical lowest price and amount for the current
        // display mode plus the currency sign; null only for an empty collection.
        if (souCompareBill == null || souCompareBill.isEmpty()) return null;
        BigDecimal taxamount;
        Map<String, Map<String, Object>> mat_priceMap = new HashMap<>();
        // Currency and precisions come from the first row, since the bill's currency is a header
        // field repeated on every flattened row.
        Object settCurr = souCompareBill.get(0).get("curr");
        Long priceprecision = souCompareBill.get(0).getLong("curr.priceprecision");
        Long amtprecision = souCompareBill.get(0).getLong("curr.amtprecision");
        // Each bill row writes the entry for its material; rows sharing a material overwrite
        // earlier ones, so the last one wins.
        for (DynamicObject soucompare : souCompareBill) {
            Map<String, Object> valueMap = new HashMap<>();
            BigDecimal hisminprice = soucompare.getBigDecimal("materialentry.hisminprice");
            // A zero historical price stores zero price and amount with no sign; combineInfo
            // renders these as blanks.
            if (BigDecimal.ZERO.compareTo(hisminprice) == 0) {
                valueMap.put("hisminprice", hisminprice);
                valueMap.put("hislowesttaxamount", BigDecimal.ZERO);
                //历史最低价数据写入map，key=物料
                mat_priceMap.put(soucompare.getString("materialentry.material"), valueMap);
                continue;
            }
            //折扣率
            BigDecimal dctrate = soucompare.getBigDecimal("materialentry.dctrate");
            //寻源数量
            BigDecimal qty = soucompare.getBigDecimal("materialentry.qty");
            //币别精度非空判断
            int pricescale = settCurr == null ? 6 : priceprecision.intValue();
            // Without a settlement currency both scales default to 6.
            int amtscale = settCurr == null ? 6 : amtprecision.intValue();

            //含税+无税：历史金额
            taxamount = CalculateUtils.calAmountByDiscountPercent(qty, hisminprice, dctrate, amtscale);
            // The tax rate is a percentage: 13 becomes 0.1300000000 at scale 10.
            BigDecimal percentTaxrate = soucompare.getBigDecimal("materialentry.taxrate").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
            //无税：历史最低单价
            if (!this.isshowInTax()) {
                // Tax-exclusive mode divides the historical price by 1 plus the rate, e.g. 113 /
                // 1.13 = 100.00 at price scale 2.
                hisminprice = hisminprice.divide(BigDecimal.ONE.add(percentTaxrate), pricescale, RoundingMode.HALF_UP);
            }
            //无税：历史最低金额
            BigDecimal amount = taxamount.divide(BigDecimal.ONE.add(percentTaxrate), amtscale, RoundingMode.HALF_UP);
            //币别符号
            valueMap.put("hisinfosign", soucompare.get("curr.sign"));
            //含税： 历史最低单价、历史最低金额
            if (this.isshowInTax()) {
                // Tax-inclusive mode keeps the amount from calAmountByDiscountPercent; the
                // tax-exclusive branch stores that amount divided by 1 plus the rate.
                valueMap.put("hisminprice", hisminprice);
                valueMap.put("hislowesttaxamount", taxamount);
                //无税： 历史最低单价、历史最低金额
            } else {
                valueMap.put("hisminprice", hisminprice);
                valueMap.put("hislowesttaxamount", amount);
            }
            //历史最低价数据写入map，key=物料
            mat_priceMap.put(soucompare.getString("materialentry.material"), valueMap);
        }

        return mat_priceMap;
    }

}
