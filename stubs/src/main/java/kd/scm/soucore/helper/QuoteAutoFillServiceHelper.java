// Stand-in for the maker's auto-fill of quotes: a supplier's new quote takes its prices of the round before.
package kd.scm.soucore.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QuoteAutoFillServiceHelper {

    /** Inquiry number to current round (turns) of the inquiries that fill prices from the round before. */
    public static Map<String, String> getAutoFillNoMap(List<DynamicObject> inquiries) {
        Map<String, String> autoFillNoMap = new HashMap<>();
        for (DynamicObject inquiry : inquiries) {
            if (inquiry.getBoolean("isautofillprice")) {
                autoFillNoMap.put(inquiry.getString("billno"), inquiry.getString("turns"));
            }
        }
        return autoFillNoMap;
    }

    /**
     * Each quote of an inquiry in the map takes, on its lines without a price, the price, tax price and tax rate
     * of the same inquiry line (srcentryid) in the supplier's latest other quote of an earlier round of that
     * inquiry; amount, tax amount and tax follow from the quantity at the amount precision of the line's quote
     * currency (else the quote's currency, else 2).
     */
    public static void autoFillLastPriceMap(List<DynamicObject> quotes, Map<String, String> autoFillNoMap, long supplierId) {
        for (DynamicObject quote : quotes) {
            String inquiryNo = quote.getString("inquiryno");
            if (!autoFillNoMap.containsKey(inquiryNo)) {
                continue;
            }
            DynamicObject last = lastQuote(inquiryNo, turns(autoFillNoMap.get(inquiryNo)), supplierId, quote.getPkValue());
            if (last == null) {
                continue;
            }
            Map<String, DynamicObject> lastLines = new HashMap<>();
            last.getDynamicObjectCollection("materialentry").forEach(l -> lastLines.put(l.getString("srcentryid"), l));
            for (DynamicObject line : quote.getDynamicObjectCollection("materialentry")) {
                DynamicObject lastLine = lastLines.get(line.getString("srcentryid"));
                if (lastLine == null || line.getBigDecimal("price").signum() != 0
                        || line.getBigDecimal("taxprice").signum() != 0) {
                    continue;
                }
                line.set("price", lastLine.getBigDecimal("price"));
                line.set("taxprice", lastLine.getBigDecimal("taxprice"));
                line.set("taxrateid", lastLine.get("taxrateid"));
                line.set("taxrate", lastLine.getBigDecimal("taxrate"));
                DynamicObject curr = line.getDynamicObject("quotecurr") != null ? line.getDynamicObject("quotecurr")
                        : quote.getDynamicObject("curr");
                int scale = curr == null ? 2 : curr.getInt("amtprecision");
                BigDecimal qty = line.getBigDecimal("qty");
                BigDecimal amount = line.getBigDecimal("price").multiply(qty).setScale(scale, RoundingMode.HALF_UP);
                BigDecimal taxAmount = line.getBigDecimal("taxprice").multiply(qty).setScale(scale, RoundingMode.HALF_UP);
                line.set("amount", amount);
                line.set("taxamount", taxAmount);
                line.set("tax", taxAmount.subtract(amount));
            }
        }
    }

    /** The supplier's quote of the inquiry with the highest round below the current one (the latest bill of it). */
    private static DynamicObject lastQuote(String inquiryNo, int currentTurns, long supplierId, Object quoteId) {
        QFilter filter = new QFilter("inquiryno", "=", inquiryNo);
        filter.and("supplier", "=", supplierId);
        filter.and("id", "!=", quoteId);
        DynamicObject last = null;
        for (DynamicObject quote : BusinessDataServiceHelper.load("sou_quote", "id,turns,billdate,materialentry.srcentryid,"
                + "materialentry.price,materialentry.taxprice,materialentry.taxrateid,materialentry.taxrate",
                new QFilter[] { filter }, "billdate")) {
            int turns = turns(quote.getString("turns"));
            if ((currentTurns <= 0 || turns < currentTurns) && (last == null || turns >= turns(last.getString("turns")))) {
                last = quote;
            }
        }
        return last;
    }

    private static int turns(String turns) {
        return turns == null || !turns.trim().matches("\\d+") ? 0 : Integer.parseInt(turns.trim());
    }
}
