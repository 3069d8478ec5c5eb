package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.Seed.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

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

    private static void assertAmount(long expected, IDataModel model, String field, int row) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) model.getValue(field, row)));
    }

    @Test
    void givenLaddersAreShownReadOnly() {
        LadderPriceInfo ladder = new LadderPriceInfo();
        ladder.setQtyTo(BigDecimal.TEN);
        ladder.setTaxPrice(BigDecimal.ONE);
        FormView view = form("sou_inquiryladder_price", "ladderPriceInfos", JSON.toJSONString(new Object[]{ladder}));

        assertEquals("查看阶梯价", view.getFormShowParameter().getCaption());
        assertFalse(view.isVisible("btnok") || view.isVisible("advcontoolbarap") || view.isEnable("laddersubentry"));
        assertAmount(10, view.getModel(), "ladderqtyto", 0);
    }

    @Test
    void newLaddersChainTheirRangesAndTakeTheUnitAndCurrencyGiven() {
        FormView view = form("sou_inquiryladder_price", "taxtype", "1", "unitId", "7", "curr", 8L);
        IDataModel model = view.getModel();
        model.createNewEntryRow("laddersubentry");
        model.setValue("ladderqtyto", 10, 0);
        model.createNewEntryRow("laddersubentry");
        assertAmount(10, model, "ladderqtyfrom", 1);
        assertAmount(9999999999999L, model, "ladderqtyto", 1);
        assertEquals((Object) 7L, model.getValue("ladderunit_id", 1));
        assertEquals((Object) 8L, model.getValue("laddercurr_id", 1));

        model.setValue("ladderqtyto", 5, 0);
        assertAmount(5, model, "ladderqtyfrom", 1);
        model.setValue("laddertaxprice", 10, 0);
        model.setValue("laddertaxprice", 12, 1);
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(1, model.getEntryRowCount("laddersubentry"));
    }

    @Test
    void confirmingChecksTheRangesAndReturnsTheLaddersToTheParent() {
        FormView parent = form("sou_inquiry");
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        param.setFormId("sou_inquiryladder_price");
        parent.showForm(param);
        FormView view = parent.getLastShownForm();
        IDataModel model = view.getModel();
        model.createNewEntryRow("laddersubentry");
        view.invokeOperation("submit");
        assertEquals(1, view.getMessages("tip").size());
        assertNull(parent.getReturnData());

        model.setValue("ladderqtyto", 10, 0);
        model.setValue("laddertaxprice", 3, 0);
        view.invokeOperation("submit");
        List<LadderPriceInfo> returned = JSON.parseArray((String) parent.getReturnData(), LadderPriceInfo.class);
        assertEquals(1, returned.size());
        assertEquals(0, BigDecimal.valueOf(3).compareTo(returned.get(0).getTaxPrice()));
    }
}
