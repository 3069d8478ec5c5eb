// Stand-in for the maker's bid-hall timing: the milliseconds of bidding a bid bill has left.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;

public class SouBidHallUtil {

    /**
     * A paused bill keeps the remainder stored at the pause; a bill restarted after a pause counts down that
     * remainder from the restart; otherwise bidding lasts bidtime minutes from opendate. A quote within the
     * last lasttime minutes puts the end off by delaytime minutes. Zero or less means bidding is over.
     */
    public static long getRestOfTime(DynamicObject bidBill) {
        long now = TimeServiceHelper.now().getTime();
        if (BidStatusEnum.PAUSED.getVal().equals(bidBill.getString("bidstatus"))) {
            return bidBill.getLong("bidrestoftime");
        }
        Date restart = bidBill.getDate("pausestarttime");
        Date open = bidBill.getDate("opendate");
        long end;
        if (restart != null && bidBill.getDate("pausetime") != null) {
            end = restart.getTime() + bidBill.getLong("bidrestoftime");
        } else if (open != null) {
            end = open.getTime() + bidBill.getLong("bidtime") * 60000L;
        } else {
            return 0L;
        }
        long last = bidBill.getLong("lasttime") * 60000L;
        long delay = bidBill.getLong("delaytime") * 60000L;
        if (last > 0 && delay > 0) {
            List<Date> quoteDates = new ArrayList<>();
            bidBill.getDynamicObjectCollection("quoentry").forEach(q -> {
                if (q.getDate("quotedate") != null) {
                    quoteDates.add(q.getDate("quotedate"));
                }
            });
            quoteDates.sort(null);
            for (Date quoted : quoteDates) {
                if (quoted.getTime() <= end && quoted.getTime() >= end - last) {
                    end += delay;
                }
            }
        }
        return end - now;
    }

    /** Sorts quote rows by quotedate in place: direction 1 oldest first, -1 newest first; rows without one oldest. */
    public static void sortByQuoteDate(DynamicObjectCollection quoteRows, int direction) {
        quoteRows.sort((a, b) -> {
            long x = a.getDate("quotedate") == null ? Long.MIN_VALUE : a.getDate("quotedate").getTime();
            long y = b.getDate("quotedate") == null ? Long.MIN_VALUE : b.getDate("quotedate").getTime();
            return direction < 0 ? Long.compare(y, x) : Long.compare(x, y);
        });
    }
}
