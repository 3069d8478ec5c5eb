/*
 * Drives the ladder-price form in two modes. Opened with a serialized ladder list, it is
 * view-only. Opened with a tax type, unit id and currency, it lets rows be added and keeps their
 * quantity ranges joined end to start. reset() empties the store before each test.
 */
package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.soucore.entity.LadderPriceInfo;

class SouLadderPriceBatchEditPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void givenLaddersAreShownReadOnly() {
        LadderPriceInfo ladder = new LadderPriceInfo();
        ladder.setQtyTo(BigDecimal.TEN);
        // The ladders are passed as a JSON array string under the ladderPriceInfos custom
        // parameter, the same key the form reads them back from.
        FormView view = form("sou_inquiryladder_price", "ladderPriceInfos", JSON.toJSONString(new Object[]{ladder}));
        assertEquals("查看阶梯价", view.getFormShowParameter().getCaption());
        // The OK button, the advanced toolbar and the ladder grid must all be hidden or disabled
        // for a view-only list.
        assertFalse(view.isVisible("btnok") || view.isVisible("advcontoolbarap") || view.isEnable("laddersubentry"));
        assertEquals("10", num(view.getModel().getValue("ladderqtyto", 0)));
    }

    @Test
    void newLaddersChainTheirRangesAndTakeTheUnitAndCurrencyGiven() {
        FormView view = form("sou_inquiryladder_price", "taxtype", "1", "unitId", "7", "curr", 8L);
        IDataModel model = view.getModel();
        // setValue uses the index that createNewEntryRow returns, so row 0 gets its upper bound of
        // 10 before row 1 exists.
        model.setValue("ladderqtyto", 10, model.createNewEntryRow("laddersubentry"));
        model.createNewEntryRow("laddersubentry");
        // Row 1 starts where row 0 ends (10), gets the large open upper bound, and takes unit 7
        // and currency 8 from the parameters. The unit goes in as the string "7" but is read back
        // as a long.
        assertEquals(Arrays.asList("10", "9999999999999", 7L, 8L), Arrays.asList(num(model.getValue("ladderqtyfrom", 1)),
                num(model.getValue("ladderqtyto", 1)), model.getValue("ladderunit_id", 1), model.getValue("laddercurr_id", 1)));
        // Lowering row 0's upper bound to 5 moves row 1's lower bound along with it.
        model.setValue("ladderqtyto", 5, 0);
        assertEquals("5", num(model.getValue("ladderqtyfrom", 1)));

        model.setValue("laddertaxprice", 10, 0);
        model.setValue("laddertaxprice", 12, 1);
        // Entering the two prices raises a confirmation; answering Cancel leaves a single ladder
        // row, as the count shows.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(1, model.getEntryRowCount("laddersubentry"));
    }
}
