package kd.scm.sou.formplugin.edit;

import static kd.scm.sou.formplugin.InquirySeed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SouInquiryEntryImportEditTest {

    /**
     * Saves an audited material (status C) with one serviceattribute row, so its attribute can be
     * compared with a line type's.
     */
    private static void material(String number, String enable, long serviceAttribute) {
        DynamicObject material = obj("bd_material", "number", number, "enable", enable, "status", "C");
        row(material, "serviceattribute", "fbasedataid", serviceAttribute);
        save(material);
    }

    private static long org(String number, boolean inventory) {
        // The fisinventory flag is what separates I1 from I2 as receiving orgs.
        return saved("bos_org", "number", number, "fisinventory", inventory).getLong("id");
    }

    /**
     * The pairs alternate field name and base data number, and each number is wrapped as
     * {"number": value} for the importer to resolve. An odd count of pairs throws at pairs[i + 1].
     */
    private static JSONObject line(int rowNum, String... pairs) {
        JSONObject row = new JSONObject();
        row.put("rowNum", rowNum);
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], new JSONObject(Collections.singletonMap("number", pairs[i + 1])));
        }
        return row;
    }

    @Test
    void importedLinesWithBadMaterialsLineTypesOrOrgsAreLoggedAndLeftOut() {
        Store.reset();
        long purchase = org("P", false);
        RequestContext.get().setOrgId(purchase);
        material("M1", "1", 11L);
        material("M2", "0", 11L);
        material("M3", "1", 22L);
        saved("bd_linetype", "number", "L1", "serviceattribute", 11L);
        long r1 = org("R1", false);
        long i1 = org("I1", true);
        for (Object[] link : new Object[][]{{r1, purchase, "", "02"}, {purchase, i1, "02", "05"},
                {purchase, org("I2", false), "02", "05"}}) {
            saved("bos_org_relation", "fromorg", link[0], "toorg", link[1], "fromviewtype", link[2], "toviewtype", link[3]);
        }
        org("R2", false);
        FormView view = bill("sou_inquiry", null);
        view.invokeOperation("importentry");
        // Running importentry stores "false" for ImportEntryTypeVisible in the page cache.
        assertEquals("false", view.getPageCache().get("ImportEntryTypeVisible"));

        List<JSONObject> rows = new ArrayList<>(Arrays.asList(
                line(0, "material", "M1", "linetype", "L1", "entryreqorg", "R1", "entryrcvorg", "I1"),
                line(1, "material", "MX"), line(2, "material", "M2"), line(3, "material", "M3", "linetype", "L1"),
                line(4, "material", "M1", "entryreqorg", "R2"), line(5, "material", "M1", "entryrcvorg", "I2"),
                line(6, "material", "M1", "entryreqorg", "RX")));
        ImportLogger logger = new ImportLogger();
        view.importEntry("materialentry", rows, logger);

        IDataModel model = view.getModel();
        assertEquals(1, model.getEntryRowCount("materialentry"));
        // Six failures keyed by rowNum 1 to 6 confirm that each line after the first fails on its
        // own single fault.
        assertEquals(6, logger.getFailed());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), new ArrayList<>(logger.getMessages().keySet()));
        assertEquals(Arrays.asList(r1, i1, null), Arrays.asList(id(model.getValue("entryreqorg", 0)),
                id(model.getValue("entryrcvorg", 0)), model.getDataEntity().get("entryreqorg")));
        model.setValue("qty", 3, 0);
        assertEquals("3", num(model.getValue("basicqty", 0)));
    }
}
