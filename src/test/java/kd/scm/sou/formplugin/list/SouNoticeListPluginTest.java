/*
 * Checks the notice list's top and untop operations and which toolbar buttons each app shows.
 * Seven notices N0 to N6 are seeded: N0 to N4 are pinned, N6 has billstatus A and the others have
 * C, and billdate rises with the index, so N0 is the oldest. pinned() reads each notice again from
 * the store to see the state the operations saved, and lists the pinned titles in seeding order.
 * The app id given when the list opens decides which buttons are visible.
 */
package kd.scm.sou.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SouNoticeListPluginTest {
    /**
     * Holds the seeded notices in index order; these copies supply only ids and titles, because
     * istop is read again from storage.
     */
    private final List<DynamicObject> notices = new ArrayList<>();

    @BeforeEach
    void seed() {
        Store.reset();
        for (int i = 0; i < 7; i++) {
            DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("sou_notice");
            notice.set("noticetitle", "N" + i);
            notice.set("billstatus", i == 6 ? "A" : "C");
            notice.set("istop", i < 5);
            // billdate is i seconds after the epoch, so a lower index means an older notice.
            notice.set("billdate", new Date(i * 1000L));
            SaveServiceHelper.save(new DynamicObject[]{notice});
            notices.add(notice);
        }
    }

    private static ListView list(String app) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("sou_notice");
        param.setAppId(app);
        return (ListView) FormHost.open(param);
    }

    private List<String> pinned() {
        return notices.stream().filter(n -> BusinessDataServiceHelper.loadSingle(n.getPkValue(), "sou_notice")
                .getBoolean("istop")).map(n -> n.getString("noticetitle")).collect(Collectors.toList());
    }

    @Test
    void pinningAnAuditedNoticeUnpinsTheOldestBeyondFive() {
        ListView list = list("sou");
        // Pinning N5 would leave six pinned notices, so the oldest one, N0 with billdate 0, is
        // unpinned and named in a tip, leaving N1 to N5 pinned.
        list.selectRows(notices.get(5).getPkValue());

        list.invokeOperation("top");

        assertEquals(Arrays.asList("N1", "N2", "N3", "N4", "N5"), pinned());
        assertEquals("置顶替换：N0", list.getMessages("tip").get(0));
    }

    @Test
    void pinningIsRefusedForSeveralRowsAPinnedOrAnUnauditedNotice() {
        ListView list = list("sou");
        // Three refusals in turn: two rows selected, N0 already pinned, and N6 with status A; none
        // of them changes the pinned set.
        list.selectRows(notices.get(5).getPkValue(), notices.get(6).getPkValue());
        list.invokeOperation("top");
        list.selectRows(notices.get(0).getPkValue());
        list.invokeOperation("top");
        list.selectRows(notices.get(6).getPkValue());
        list.invokeOperation("top");

        assertEquals(Arrays.asList("置顶操作只允许置顶一条。", "公告已置顶，不需要再执行置顶操作。", "非审核状态不允许置顶。"),
                list.getMessages("tip"));
        assertEquals(Arrays.asList("N0", "N1", "N2", "N3", "N4"), pinned());
    }

    @Test
    void unpinningTakesAPinnedNoticeOffTheTopAndTheAppsHideTheirButtons() {
        ListView list = list("sou");
        // With nothing selected, untop adds no tip; unpinning N2 works, and N5, which is not
        // pinned, gives the only tip.
        list.invokeOperation("untop");
        list.selectRows(notices.get(2).getPkValue());
        list.invokeOperation("untop");
        list.selectRows(notices.get(5).getPkValue());
        list.invokeOperation("untop");

        assertEquals(Arrays.asList("N0", "N1", "N3", "N4"), pinned());
        assertEquals(Arrays.asList("公告未置顶，不需要执行取消操作。"), list.getMessages("tip"));
        // Under app src the new button is hidden and the close button stays visible; under mal the
        // close button is hidden.
        assertFalse(list("src").isVisible("tblnew"));
        assertTrue(list("src").isVisible("tblclose"));
        assertFalse(list("mal").isVisible("tblclose"));
    }
}
