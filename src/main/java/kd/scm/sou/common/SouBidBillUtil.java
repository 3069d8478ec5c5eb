/*
 * Moves bid bills through their time-driven status changes, works out each supplier's latest quote
 * from the quote entries, picks winners by the lowest price or amount (highest when the trend is
 * descending), and opens the bid hall and time-change forms or pushes bills on. Everything that
 * reasons about quotes goes through getNewestQuotes, which reduces quote rows to one per supplier
 * by quote date, and best, which picks the extreme value among them. Methods that change a bill's
 * rows only change the object in memory and leave saving to the caller; only updateBidStatus loads
 * and saves bills itself.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.entity.QuoteWinInfo;

/**
 * 竞价单工具
 */
public class SouBidBillUtil {

    /** 供应商状态：未投标 */
    private static final String NOT_BIDDING = "E";
    /** 竞价大厅（整单报价） */
    private static final String BID_HALL = "sou_bidhall";
    /** 竞价大厅（按行报价） */
    private static final String BID_HALL_BY_ENTRY = "sou_bidhallbyentry";
    /** 竞价时间变更 */
    private static final String BID_ALERT_DATE = "sou_bidalertdate";

    /**
     * 按时间推进竞价单状态：报名截止日已过的报名中单据转为报名截止，竞价时间已到的竞价中单据转为评标中
     */
    public static void updateBidStatus() {
        Date now = TimeServiceHelper.now();
        // Only bills in billstatus C whose bid status is enrolment or bidding are loaded, and only
        // the listed fields, so the objects handed to getRestOfTime carry just these.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sou_bidbill", "id,bidstatus,enrolldate,opendate,bidtime,"
                + "bidrestoftime,pausestarttime,pausetime,lasttime,delaytime,quoentry.quotedate",
                new QFilter[]{new QFilter("billstatus", "=", "C").and(new QFilter("bidstatus", "in",
                        new String[]{BidStatusEnum.ENROLMENT.getVal(), BidStatusEnum.BIDDING.getVal()}))});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String bidStatus = bill.getString("bidstatus");
            Date enrollDate = bill.getDate("enrolldate");
            // The deadline counts as reached when it is not after now, so a date equal to now
            // already closes enrolment; a bill without an enrolment date never moves.
            if (BidStatusEnum.ENROLMENT.getVal().equals(bidStatus) && enrollDate != null && !enrollDate.after(now)) {
                bill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
                changed.add(bill);
            } else if (BidStatusEnum.BIDDING.getVal().equals(bidStatus) && SouBidHallUtil.getRestOfTime(bill) <= 0L) {
                bill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
                changed.add(bill);
            }
        }
        // Only changed bills are saved, and nothing is saved when none changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新供应商最后报价时间和最后报价金额
     */
    public static void updateSupplierInfo(DynamicObject bidBill) {
        // Supplier rows whose supplier has no quote keep their previous last date and amount.
        Map<Long, DynamicObject> newestQuotes = getNewestQuotes(bidBill.getDynamicObjectCollection("quoentry"));
        for (DynamicObject supRow : bidBill.getDynamicObjectCollection("supquoentry")) {
            DynamicObject quote = newestQuotes.get(supRow.getLong("entrysupplier_id"));
            if (quote != null) {
                supRow.set("lastquotedate", quote.getDate("quotedate"));
                supRow.set("lastquoteamount", quote.getBigDecimal("quoteamount"));
            }
        }
    }

    /**
     * 未报价的供应商标记为未投标
     */
    public static void updateSupEntryNotBiddingStatus(DynamicObject bidBill) {
        Map<Long, DynamicObject> newestQuotes = getNewestQuotes(bidBill.getDynamicObjectCollection("quoentry"));
        for (DynamicObject supRow : bidBill.getDynamicObjectCollection("supquoentry")) {
            // Only suppliers with no quote are changed; suppliers that quoted keep whatever status
            // they had.
            if (!newestQuotes.containsKey(supRow.getLong("entrysupplier_id"))) {
                supRow.set("supentrystatus", NOT_BIDDING);
            }
        }
    }

    /**
     * 有报价的供应商数
     */
    public static int countQuoSup(DynamicObject bidBill) {
        Map<Long, DynamicObject> newestQuotes = getNewestQuotes(bidBill.getDynamicObjectCollection("quoentry"));
        // Quotes without a supplier are grouped under key 0; removing it only affects this local
        // map and keeps them out of the count.
        newestQuotes.remove(0L);
        return newestQuotes.size();
    }

    /**
     * 供应商 id -> 最新报价金额
     */
    public static Map<String, BigDecimal> getNewestSupQuoAmtMap(DynamicObject bidBill) {
        // Suppliers keep the order of their first quote entry; unlike countQuoSup, key 0 is not
        // removed.
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        getNewestQuotes(bidBill.getDynamicObjectCollection("quoentry"))
                .forEach((supplierId, quote) -> amounts.put(String.valueOf(supplierId), quote.getBigDecimal("quoteamount")));
        return amounts;
    }

    /**
     * 报价金额排名，第一个最优：升序，desc 时降序
     */
    public static List<Map.Entry<String, BigDecimal>> rankSupQuoAmt(Map<String, BigDecimal> amounts, boolean desc) {
        List<Map.Entry<String, BigDecimal>> ranked = new ArrayList<>(amounts.entrySet());
        // List.sort is stable, so suppliers with equal amounts keep their input order; e.g. {A=90,
        // B=80} ascending gives B then A.
        ranked.sort(desc ? Map.Entry.<String, BigDecimal>comparingByValue().reversed() : Map.Entry.comparingByValue());
        return ranked;
    }

    /**
     * 按行定标：每个标的行取各供应商最新报价中的最优者为中标，写入中标供应商和中标价；auto 时按是否中标设置供应商状态
     */
    public static void confirmBidEntryQuote(DynamicObject bidBill, boolean auto) {
        // Trend "3" makes the highest value the best one; any other value makes the lowest the
        // best.
        boolean desc = "3".equals(bidBill.getString("quotationtrend"));
        DynamicObjectCollection quotes = bidBill.getDynamicObjectCollection("quoentry");
        Set<Long> winners = new HashSet<>();
        for (DynamicObject materialRow : bidBill.getDynamicObjectCollection("materialentry")) {
            List<DynamicObject> rowQuotes = new ArrayList<>();
            for (DynamicObject quote : quotes) {
                // A quote belongs to a row when its materialrowid text equals the row id.
                if (materialRow.getString("id").equals(quote.getString("materialrowid"))) {
                    rowQuotes.add(quote);
                }
            }
            // A row without quotes gets no winner and keeps whatever winner fields it already had.
            DynamicObject best = best(getNewestQuotes(rowQuotes).values(), "quotetaxprice", desc);
            if (best == null) {
                continue;
            }
            materialRow.set("winsupplier", best.getLong("quotesupplier_id"));
            materialRow.set("winprice", best.getBigDecimal("quoteprice"));
            materialRow.set("wintaxprice", best.getBigDecimal("quotetaxprice"));
            materialRow.set("winamount", best.getBigDecimal("quoteamount"));
            // A supplier that wins any single row counts as a winner for the status update.
            winners.add(best.getLong("quotesupplier_id"));
        }
        // With auto false the supplier rows' statuses are left untouched.
        if (auto) {
            setSupEntryStatus(bidBill, winners);
        }
    }

    /**
     * 整单定标：各供应商最新报价金额中的最优者中标，写入中标金额和中标供应商
     */
    public static void setbidBill(DynamicObject bidBill) {
        boolean desc = "3".equals(bidBill.getString("quotationtrend"));
        // Whole-bill mode compares each supplier's latest quote amount rather than a row price.
        DynamicObject best = best(getNewestQuotes(bidBill.getDynamicObjectCollection("quoentry")).values(), "quoteamount", desc);
        Set<Long> winners = new HashSet<>();
        if (best != null) {
            bidBill.set("bidamount", best.getBigDecimal("quoteamount"));
            bidBill.set("supplier", best.getLong("quotesupplier_id"));
            winners.add(best.getLong("quotesupplier_id"));
        }
        // Runs even when there is no winner, which then marks every supplier row as G.
        setSupEntryStatus(bidBill, winners);
    }

    private static void setSupEntryStatus(DynamicObject bidBill, Set<Long> winners) {
        for (DynamicObject supRow : bidBill.getDynamicObjectCollection("supquoentry")) {
            // Winners get F and every other supplier row gets G, overwriting earlier statuses.
            supRow.set("supentrystatus", winners.contains(supRow.getLong("entrysupplier_id")) ? "F" : "G");
        }
    }

    /** 各供应商的最新一次报价 */
    private static Map<Long, DynamicObject> getNewestQuotes(List<DynamicObject> quotes) {
        // LinkedHashMap keeps suppliers in the order of their first quote row.
        Map<Long, DynamicObject> newest = new LinkedHashMap<>();
        for (DynamicObject quote : quotes) {
            Date quoteDate = quote.getDate("quotedate");
            // A later row replaces the kept one only if the kept one has no date or the new date
            // is strictly later; equal dates keep the earlier row, and an undated row never
            // replaces a dated one.
            newest.merge(quote.getLong("quotesupplier_id"), quote, (old, cur) -> old.getDate("quotedate") == null
                    || (quoteDate != null && quoteDate.after(old.getDate("quotedate"))) ? cur : old);
        }
        return newest;
    }

    /** 最低价（降序竞价时最高价）的报价 */
    private static DynamicObject best(Iterable<DynamicObject> quotes, String field, boolean desc) {
        DynamicObject best = null;
        for (DynamicObject quote : quotes) {
            BigDecimal value = quote.getBigDecimal(field);
            // Strict comparison means a tie keeps the quote met first, i.e. the supplier that
            // appears earlier in map order; an empty input returns null.
            if (best == null || (desc ? value.compareTo(best.getBigDecimal(field)) > 0
                    : value.compareTo(best.getBigDecimal(field)) < 0)) {
                best = quote;
            }
        }
        return best;
    }

    /**
     * 进入竞价大厅：按竞价单的报价方式打开整单或按行报价的大厅，参数 bidBillId 为单据主键（竞价定标单与竞价单主键相同）
     */
    public static void openBidHall(String srcEntityId, IFormView view, DynamicObject bidBill, CloseCallBack cb) {
        if (bidBill == null) {
            return;
        }
        Object billId = bidBill.getPkValue();
        // The quote mode is read from the stored bill so the saved value decides; the passed
        // object's value is used only when the bill is not found.
        DynamicObject bill = QueryServiceHelper.queryOne("sou_bidbill", "quotemode",
                new QFilter[]{new QFilter("id", "=", billId)});
        String quoteMode = bill == null ? bidBill.getString("quotemode") : bill.getString("quotemode");
        FormShowParameter parameter = new FormShowParameter();
        // Mode "2" opens the per-row hall, any other value the whole-bill hall.
        parameter.setFormId("2".equals(quoteMode) ? BID_HALL_BY_ENTRY : BID_HALL);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The hall receives the passed object's primary key, not a re-read id.
        parameter.setCustomParam("bidBillId", billId);
        parameter.setCustomParam("srcEntityId", srcEntityId);
        parameter.setCloseCallBack(cb);
        view.showForm(parameter);
    }

    /**
     * 打开竞价时间变更：带出单据当前的报名截止、开标、定标、交货时间、是否跳过报名和竞价状态
     */
    public static void bidAlertDate(IFormView view, DynamicObject bidBill, CloseCallBack cb) {
        if (bidBill == null) {
            return;
        }
        // Stored values are preferred so the form shows current dates; if the bill cannot be
        // found, the passed object supplies them.
        DynamicObject bill = QueryServiceHelper.queryOne("sou_bidbill",
                "id,enrolldate,opendate,resultdate,delidate1,skipregistration,bidstatus",
                new QFilter[]{new QFilter("id", "=", bidBill.getPkValue())});
        if (bill == null) {
            bill = bidBill;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BID_ALERT_DATE);
        // Opened modally, so the close callback runs when the user leaves the dialog.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billid", bidBill.getPkValue());
        parameter.setCustomParam("enrolldate", bill.getDate("enrolldate"));
        parameter.setCustomParam("opendate", bill.getDate("opendate"));
        parameter.setCustomParam("resultdate", bill.getDate("resultdate"));
        parameter.setCustomParam("delidate1", bill.getDate("delidate1"));
        parameter.setCustomParam("skipregistration", bill.getBoolean("skipregistration"));
        parameter.setCustomParam("bidstatus", bill.getString("bidstatus"));
        parameter.setCloseCallBack(cb);
        view.showForm(parameter);
    }

    /**
     * 竞价单到目标单据（"order" 为采购订单，其他为目标单据标识）可用的转换规则，JSON 数组文本；没有时为 ""
     */
    public static String getBotpRule(DynamicObject[] bills, String targetKind) {
        // "order" is mapped to the first entity in ORDER_ENTITIES; any other kind is used directly
        // as the target entity.
        List<Map<String, Object>> rules = SouCommonUtil.getConvertRules("sou_bidbill",
                "order".equals(targetKind) ? SouCommonUtil.ORDER_ENTITIES[0] : targetKind);
        // Rules are looked up even when there are no bills, but the result is "" whenever bills
        // are missing or no rule exists.
        return bills == null || bills.length == 0 || rules.isEmpty() ? "" : JSON.toJSONString(rules);
    }

    /**
     * 按转换规则下推生成采购订单并提示结果
     */
    public static void toOrder(DynamicObject[] bills, String botpRuleNumber, IFormView view) {
        Map<String, Object> result = SouCommonUtil.pushBills("sou_bidbill", bills, botpRuleNumber);
        // String.valueOf turns a missing title or message into the text "null".
        view.showMessage(String.valueOf(result.get("title")), String.valueOf(result.get("message")), MessageTypes.Default);
    }

    /**
     * 按采纳方式分组取中标报价：adoptType 为 "all" 时整单一组（键 "all"，比较报价金额），
     * 否则按该字段（如 materialrowid）的值分组（比较含税单价）。每组取各供应商最新一次报价中的最优者
     * （最低价，quotationTrend 为 "3" 时最高价）。每行报价按报价时间从新到旧先交给 onRow，报价供应商加入 supplierIds。
     */
    public static Map<String, QuoteWinInfo> getSupQuoWinMapByAdoptType(DynamicObjectCollection quoteRows,
            String adoptType, Set<Long> supplierIds, String quotationTrend, Function<DynamicObject, IPageCache> onRow) {
        boolean whole = "all".equals(adoptType);
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        List<DynamicObject> newestFirst = new ArrayList<>(quoteRows);
        // Sorting with nulls first and then reversing puts the newest quotes first and undated
        // quotes last; e.g. dates 1 May, null, 3 May become 3 May, 1 May, null.
        newestFirst.sort(Comparator.comparing((DynamicObject row) -> row.getDate("quotedate"),
                Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed());
        for (DynamicObject row : newestFirst) {
            // onRow sees every row, including rows without a supplier, and its return value is
            // ignored.
            onRow.apply(row);
            long supplierId = row.getLong("quotesupplier_id");
            // Rows without a supplier are kept out of both supplierIds and the groups.
            if (supplierId == 0L) {
                continue;
            }
            supplierIds.add(supplierId);
            // Outside whole mode the group key is the text value of the field named by adoptType.
            groups.computeIfAbsent(whole ? "all" : row.getString(adoptType), k -> new ArrayList<>()).add(row);
        }
        Map<String, QuoteWinInfo> winMap = new HashMap<>();
        groups.forEach((key, rows) -> {
            // Each group holds at least one row, so a winner is always found; rows are reduced
            // again to each supplier's latest quote before comparing.
            DynamicObject winner = best(getNewestQuotes(rows).values(), whole ? "quoteamount" : "quotetaxprice",
                    "3".equals(quotationTrend));
            winMap.put(key, new QuoteWinInfo(winner.getLong("quotesupplier_id"), winner.getBigDecimal("quoteamount"),
                    winner.getBigDecimal("quotetaxprice")));
        });
        return winMap;
    }
}
