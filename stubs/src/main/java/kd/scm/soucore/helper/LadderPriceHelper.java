// Stand-in for the maker's ladder-price helpers: chained quantity ranges, the price of a quantity, ladder checks.
package kd.scm.soucore.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.soucore.entity.LadderPriceInfo;
import kd.scm.soucore.entity.LadderPriceValidateInfo;

public class LadderPriceHelper {
    private static final String PROJECT = "scm-sou-formplugin";
    private static final String LADDER = "laddersubentry";
    private static final String QTY_FROM = "ladderqtyfrom";
    private static final String QTY_TO = "ladderqtyto";
    private static final String PRICE = "ladderprice";
    private static final String TAX_PRICE = "laddertaxprice";
    private static final String LADDER_SELECT = "materialentry.laddersubentry.ladderqtyfrom ladderqtyfrom,"
            + "materialentry.laddersubentry.ladderqtyto ladderqtyto,"
            + "materialentry.laddersubentry.ladderunit ladderunit,"
            + "materialentry.laddersubentry.ladderprice ladderprice,"
            + "materialentry.laddersubentry.laddertaxprice laddertaxprice,"
            + "materialentry.laddersubentry.laddercurr laddercurr";

    /**
     * A larger quantity should not cost more: the new price (of the field priceType) of the edited ladder row is
     * compared with the priced rows of smaller and of larger quantities. Returns the question to confirm when the
     * rule breaks, else "".
     */
    public static String validateLadderPricingUpdate(String priceType, ChangeData change,
            DynamicObjectCollection ladderRows, IFormView view) {
        int row = change.getRowIndex();
        BigDecimal newPrice = DynamicObject.toBigDecimal(change.getNewValue());
        if (newPrice.signum() <= 0 || row < 0 || row >= ladderRows.size()) {
            return "";
        }
        BigDecimal from = ladderRows.get(row).getBigDecimal(QTY_FROM);
        for (int i = 0; i < ladderRows.size(); i++) {
            BigDecimal price = ladderRows.get(i).getBigDecimal(priceType);
            if (i == row || price.signum() <= 0) {
                continue;
            }
            int qtyOrder = ladderRows.get(i).getBigDecimal(QTY_FROM).compareTo(from);
            if ((qtyOrder < 0 && price.compareTo(newPrice) < 0) || (qtyOrder > 0 && price.compareTo(newPrice) > 0)) {
                return String.format(ResManager.loadKDString("第%s行阶梯价格不符合“数量越大，价格越低”的规则，是否继续？",
                        "LadderPriceHelper_0", PROJECT), row + 1);
            }
        }
        return "";
    }

    /**
     * Answer to the "LadderPricingUpdate" confirm: the page cache names the edited ladder row ("deleteRow", while
     * "isDealed" is "true"); unless the user confirmed, that row is deleted. The cache entries are cleared.
     */
    public static void handleConfirmCallback(MessageBoxClosedEvent e, IFormView view) {
        IPageCache cache = view.getPageCache();
        String deleteRow = cache.get("deleteRow");
        boolean dealing = "true".equals(cache.get("isDealed"));
        cache.remove("isDealed");
        cache.remove("deleteRow");
        if (!dealing || StringUtils.isBlank(deleteRow) || e.getResult() == MessageBoxResult.OK
                || e.getResult() == MessageBoxResult.Yes) {
            return;
        }
        int row = Integer.parseInt(deleteRow);
        if (row >= 0 && row < view.getModel().getEntryRowCount(LADDER)) {
            view.getModel().deleteEntryRow(LADDER, row);
        }
        view.updateView(LADDER);
    }

    /**
     * After a ladder row's price changed: when the row is the ladder that prices the quantity (qtyField) of its
     * material row, that row takes the ladder's price and tax price and its amount, tax amount and tax, rounded to
     * the amount precision of its quote currency (else the bill's currency, else 2).
     */
    public static void ladderPriceChange(Object newValue, DynamicObject ladderRow, IFormView view, String qtyField) {
        if (newValue == null || ladderRow == null || !(ladderRow.getParent() instanceof DynamicObject)) {
            return;
        }
        DynamicObject materialRow = (DynamicObject) ladderRow.getParent();
        BigDecimal qty = materialRow.getBigDecimal(qtyField);
        if (matchRow(materialRow.getDynamicObjectCollection(LADDER), qty) != ladderRow) {
            return;
        }
        DynamicObject curr = materialRow.getDynamicObject("quotecurr");
        if (curr == null && materialRow.getParent() instanceof DynamicObject) {
            curr = ((DynamicObject) materialRow.getParent()).getDynamicObject("curr");
        }
        int amtScale = curr == null ? 2 : curr.getInt("amtprecision");
        BigDecimal amount = ladderRow.getBigDecimal(PRICE).multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);
        BigDecimal taxAmount = ladderRow.getBigDecimal(TAX_PRICE).multiply(qty).setScale(amtScale, RoundingMode.HALF_UP);
        materialRow.set("price", ladderRow.getBigDecimal(PRICE));
        materialRow.set("taxprice", ladderRow.getBigDecimal(TAX_PRICE));
        materialRow.set("amount", amount);
        materialRow.set("taxamount", taxAmount);
        materialRow.set("tax", taxAmount.subtract(amount));
        view.updateView("materialentry");
    }

    /**
     * After the "to" quantity of a ladder row changed: the next row starts where this one ends; a row whose "to"
     * is not above its "from", or that leaves the next row no range, is reported.
     */
    public static void validateAndHandleLadderQty(int rowIndex, int rowCount, IFormView view,
            DynamicObjectCollection ladderRows) {
        if (rowIndex < 0 || rowIndex >= ladderRows.size()) {
            return;
        }
        DynamicObject row = ladderRows.get(rowIndex);
        BigDecimal to = row.getBigDecimal(QTY_TO);
        if (to.compareTo(row.getBigDecimal(QTY_FROM)) <= 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行阶梯的截止数量必须大于起始数量。",
                    "LadderPriceHelper_1", PROJECT), rowIndex + 1));
            return;
        }
        if (rowIndex + 1 < Math.min(rowCount, ladderRows.size())) {
            DynamicObject next = ladderRows.get(rowIndex + 1);
            next.set(QTY_FROM, to);
            BigDecimal nextTo = next.getBigDecimal(QTY_TO);
            if (nextTo.signum() > 0 && nextTo.compareTo(to) <= 0) {
                view.showTipNotification(String.format(ResManager.loadKDString("第%s行阶梯的截止数量必须大于起始数量。",
                        "LadderPriceHelper_1", PROJECT), rowIndex + 2));
            }
        }
    }

    /**
     * Checks ladder rows in their order: each "to" above its "from", each "from" equal to the "to" of the row
     * before, and, unless the source is "sou" (the buyer's ladder), a price above zero (price for tax type "2",
     * else tax price). Messages name the material row when the info has one.
     */
    public static void isValidateLadderPrice(LadderPriceValidateInfo info) {
        DynamicObjectCollection rows = info.getLadderSubentry();
        String prefix = info.getParentRowIndex() >= 0 ? String.format(
                ResManager.loadKDString("物料分录第%s行：", "LadderPriceHelper_2", PROJECT), info.getParentRowIndex() + 1)
                : "";
        String priceType = "2".equals(info.getTaxType()) ? PRICE : TAX_PRICE;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal from = row.getBigDecimal(QTY_FROM);
            if (row.getBigDecimal(QTY_TO).compareTo(from) <= 0) {
                info.getMessage().add(prefix + String.format(ResManager.loadKDString(
                        "第%s行阶梯的截止数量必须大于起始数量。", "LadderPriceHelper_1", PROJECT), i + 1));
            }
            if (i > 0 && from.compareTo(rows.get(i - 1).getBigDecimal(QTY_TO)) != 0) {
                info.getMessage().add(prefix + String.format(ResManager.loadKDString(
                        "第%s行阶梯的起始数量必须等于上一行的截止数量。", "LadderPriceHelper_3", PROJECT), i + 1));
            }
            if (!"sou".equals(info.getValidateSource()) && row.getBigDecimal(priceType).signum() <= 0) {
                info.getMessage().add(prefix + String.format(ResManager.loadKDString(
                        "第%s行阶梯价格必须大于0。", "LadderPriceHelper_4", PROJECT), i + 1));
            }
        }
        info.setSuccess(info.getMessage().isEmpty());
    }

    /** A ladder row (of an entry or of a query, by the same names) as a ladder-price info. */
    public static LadderPriceInfo convertFromDynamicObject(DynamicObject ladderRow) {
        LadderPriceInfo info = new LadderPriceInfo();
        info.setQtyFrom(ladderRow.getBigDecimal(QTY_FROM));
        info.setQtyTo(ladderRow.getBigDecimal(QTY_TO));
        info.setUnitId(ladderRow.getLong("ladderunit") == 0L ? null : ladderRow.getLong("ladderunit"));
        info.setPrice(ladderRow.getBigDecimal(PRICE));
        info.setTaxPrice(ladderRow.getBigDecimal(TAX_PRICE));
        info.setCurrId(ladderRow.getLong("laddercurr") == 0L ? null : ladderRow.getLong("laddercurr"));
        info.setRemark(ladderRow.getString("ladderremark"));
        return info;
    }

    /**
     * The price for a quantity: of the ladder with the largest "from" not above it (ranges run from "from" up to
     * but not including "to"; a quantity below every range takes the first), the price for tax type "2", else the
     * tax price. Zero without ladders or quantity.
     */
    public static BigDecimal matchPrice(List<LadderPriceInfo> ladders, String taxType, BigDecimal qty) {
        if (ladders == null || ladders.isEmpty() || qty == null) {
            return BigDecimal.ZERO;
        }
        List<LadderPriceInfo> sorted = new ArrayList<>(ladders);
        sorted.sort(Comparator.comparing(l -> nz(l.getQtyFrom())));
        LadderPriceInfo match = sorted.get(0);
        for (LadderPriceInfo ladder : sorted) {
            if (nz(ladder.getQtyFrom()).compareTo(qty) <= 0) {
                match = ladder;
            }
        }
        return nz("2".equals(taxType) ? match.getPrice() : match.getTaxPrice());
    }

    /** {@link #matchPrice(List, String, BigDecimal)} on ladder sub-entry rows. */
    public static BigDecimal matchPrice(DynamicObjectCollection ladderRows, String taxType, BigDecimal qty) {
        List<LadderPriceInfo> ladders = new ArrayList<>();
        ladderRows.forEach(row -> ladders.add(convertFromDynamicObject(row)));
        return matchPrice(ladders, taxType, qty);
    }

    /** The ladder row {@link #matchPrice(List, String, BigDecimal)} takes for a quantity; null without rows. */
    private static DynamicObject matchRow(DynamicObjectCollection ladderRows, BigDecimal qty) {
        List<DynamicObject> sorted = new ArrayList<>(ladderRows);
        sorted.sort(Comparator.comparing(row -> row.getBigDecimal(QTY_FROM)));
        DynamicObject match = sorted.isEmpty() ? null : sorted.get(0);
        for (DynamicObject row : sorted) {
            if (row.getBigDecimal(QTY_FROM).compareTo(qty) <= 0) {
                match = row;
            }
        }
        return match;
    }

    /**
     * Adds the ladder rows of quote lines to compare rows: each quote row (keys "materialentry.id", "supplier" and
     * the ladder aliases ladderqtyfrom, ladderqtyto, ladderunit, ladderprice, laddertaxprice, laddercurr) goes to
     * the compare row keyed "quote entry id#supplier id"; rows without any price are no ladder.
     */
    public static void setCompareLadderPrice(DynamicObjectCollection quoteRows, Map<String, DynamicObject> compareRowsByKey) {
        for (DynamicObject quoteRow : quoteRows) {
            DynamicObject compareRow = compareRowsByKey.get(quoteRow.getString("materialentry.id") + "#"
                    + quoteRow.getString("supplier"));
            if (compareRow == null
                    || (quoteRow.getBigDecimal(PRICE).signum() <= 0 && quoteRow.getBigDecimal(TAX_PRICE).signum() <= 0)) {
                continue;
            }
            DynamicObjectCollection ladders = compareRow.getDynamicObjectCollection(LADDER);
            DynamicObject ladder = ladders.addNew();
            ladder.set("seq", ladders.size());
            ladder.set(QTY_FROM, quoteRow.getBigDecimal(QTY_FROM));
            ladder.set(QTY_TO, quoteRow.getBigDecimal(QTY_TO));
            ladder.set("ladderunit", quoteRow.get("ladderunit"));
            ladder.set(PRICE, quoteRow.getBigDecimal(PRICE));
            ladder.set(TAX_PRICE, quoteRow.getBigDecimal(TAX_PRICE));
            ladder.set("laddercurr", quoteRow.get("laddercurr"));
        }
    }

    /**
     * Fills the ladders of a new compare bill: each material row takes the ladder rows of its quote line (srcentryid
     * = sou_quote materialentry id, same supplier), in ladder order, and maintainladder "1" when it has any, else "0".
     */
    public static void createCompareLadderPrice(DynamicObject compareBill) {
        Map<String, DynamicObject> rowsByKey = new HashMap<>();
        Set<Long> quoteEntryIds = new HashSet<>();
        DynamicObjectCollection rows = compareBill.getDynamicObjectCollection("materialentry");
        for (DynamicObject row : rows) {
            row.getDynamicObjectCollection(LADDER).clear();
            long quoteEntryId = row.getLong("srcentryid");
            if (quoteEntryId != 0L) {
                quoteEntryIds.add(quoteEntryId);
                rowsByKey.put(quoteEntryId + "#" + row.getLong("supplier_id"), row);
            }
        }
        if (!quoteEntryIds.isEmpty()) {
            DynamicObjectCollection quoteRows = QueryServiceHelper.query("sou_quote", "materialentry.id,supplier," + LADDER_SELECT,
                    new QFilter[] { new QFilter("materialentry.id", "in", quoteEntryIds) }, "materialentry.laddersubentry.seq");
            setCompareLadderPrice(quoteRows, rowsByKey);
        }
        for (DynamicObject row : rows) {
            row.set("maintainladder", row.getDynamicObjectCollection(LADDER).isEmpty() ? "0" : "1");
        }
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
