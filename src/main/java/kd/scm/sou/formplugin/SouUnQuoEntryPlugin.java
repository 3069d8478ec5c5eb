/*
 * Fills the unquoted-detail form with bid material rows when the form is created. It reads the bid
 * bill id and a list of material entry ids from the show parameters, and loads the bid's entry
 * data through SouBidToolService. It copies only the rows whose material entry id is listed into
 * the entryentity table, replacing whatever rows it held.
 */
package kd.scm.sou.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.sou.business.bid.SouBidToolService;

/**
 * @Description: 未报价明细打开后初始化
 */
public class SouUnQuoEntryPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEntry();

    }

    private void initEntry() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> entryIds = (List<Long>) customParams.get("entryids");
        Object bidbillid = customParams.get("bidbillid");
        // Without entry ids nothing is loaded, and bidbillid is not read.
        if (null == entryIds || entryIds.size() <= 0) {
            return;
        }

        long id = Long.parseLong(bidbillid.toString());
        SouBidToolService service = new SouBidToolService();
        DynamicObjectCollection bidEntryData = service.getBidEntryData(id);
        TableValueSetter vs = new TableValueSetter();
        int indexCount = 0;
        for (DynamicObject row : bidEntryData) {
            // Rows are matched by boxed Long equality against the passed list, so the ids must
            // arrive as Long values.
            if (!entryIds.contains(row.getLong("materialentry.id"))) {
                continue;
            }
            // indexCount is the target row index and advances only for kept rows, so the new rows
            // are numbered from 0 with no gaps.
            vs.set("material_id", row.getLong("material"), indexCount);
            vs.set("materialnametext", row.getString("materialnametext"), indexCount);
            vs.set("materialdesc", row.getString("materialdesc"), indexCount);
            vs.set("unit_id", row.getLong("unit"), indexCount);
            vs.set("qty", row.getBigDecimal("qty"), indexCount);
            vs.set("taxprice", row.getBigDecimal("taxprice"), indexCount);
            vs.set("price", row.getString("price"), indexCount);
            vs.set("taxamount", row.getString("taxamount"), indexCount);
            vs.set("amount", row.getBigDecimal("amount"), indexCount);
            vs.set("taxtype", row.getString("taxtype"), indexCount);
            vs.set("curr_id", row.getLong("curr"), indexCount);
            indexCount++;
        }
        // Existing rows are deleted first, so the table shows only the listed entries, not an
        // append to earlier data.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().beginInit();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        this.getModel().beginInit();
        model.batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        // The view is refreshed explicitly so the rows created in init mode appear on screen.
        this.getView().updateView("entryentity");

    }
}
