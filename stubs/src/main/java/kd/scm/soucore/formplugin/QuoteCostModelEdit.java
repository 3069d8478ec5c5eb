// Stand-in for the maker's cost-model editing of quote lines: cost quotation and the price from its cost items.
package kd.scm.soucore.formplugin;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.soucore.func.SouOperationUnVisiblePackDataListener;

/**
 * A quote line with a cost model is quoted item by item in the cost quotation form (operation "costquote"); the
 * sum of the cost items becomes the line's unit price.
 */
public class QuoteCostModelEdit extends AbstractBillPlugIn {
    private static final String PROJECT = "scm-sou-formplugin";
    private static final String MATERIAL_ENTRY = "materialentry";
    /** Operation (and its item in the line's operation column) that opens the cost quotation of the line. */
    private static final String OP_COSTQUOTE = "costquote";

    /** The cost-quotation operation shows only on lines with a cost model. */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid grid = getControl(MATERIAL_ENTRY);
        if (grid != null) {
            grid.addPackageDataListener(new SouOperationUnVisiblePackDataListener("operationcolumnap", OP_COSTQUOTE,
                    null, null, row -> row.getDynamicObject("costmodel") == null));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (OP_COSTQUOTE.equals(e.getOperateKey()) && e.getOperationResult() != null
                && e.getOperationResult().isSuccess()) {
            showCostQuotation();
        }
    }

    /**
     * Opens the cost quotation (pbd_costquotationtmp, modal) of the current line for its cost model, keyed by this
     * quote (quobillid) and the line's inquiry line (srcbillentryid); read-only once the quote left the saved
     * state. The quote must be saved and the line must have a cost model.
     */
    private void showCostQuotation() {
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity();
        if (bill.getLong("id") == 0L) {
            getView().showMessage(ResManager.loadKDString("请先保存单据。", "QuoteCostModelEdit_0", PROJECT));
            return;
        }
        DynamicObject row = model.getEntryRowEntity(MATERIAL_ENTRY, model.getEntryCurrentRowIndex(MATERIAL_ENTRY));
        DynamicObject costModel = row == null ? null : row.getDynamicObject("costmodel");
        if (costModel == null) {
            getView().showMessage(ResManager.loadKDString("所选分录没有成本结构模型，不能进行成本报价。",
                    "QuoteCostModelEdit_1", PROJECT));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbd_costquotationtmp");
        parameter.setCustomParam("billid", costModel.getPkValue());
        parameter.setCustomParam("billtype", "sou_quote");
        parameter.setCustomParam("quobillid", bill.getPkValue());
        parameter.setCustomParam("srcbillentryid", row.getString("srcentryid"));
        parameter.setCustomParam("isreview", String.valueOf(!"A".equals(bill.getString("billstatus"))));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, OP_COSTQUOTE));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (OP_COSTQUOTE.equals(e.getActionId())) {
            updatePriceFromCost(getModel().getEntryCurrentRowIndex(MATERIAL_ENTRY));
        }
    }

    /**
     * The line's cost quotation (pbd_costquobill of this quote and the line's inquiry line): the sum of its cost
     * items (entryentity.amount) is the line's unit price, price for tax type "2", else tax price, set as a user
     * would so the amounts follow; maintaincostlist tells whether the line has a cost quotation.
     */
    private void updatePriceFromCost(int rowIndex) {
        DynamicObject row = getModel().getEntryRowEntity(MATERIAL_ENTRY, rowIndex);
        if (row == null) {
            return;
        }
        QFilter filter = new QFilter("quobillid", "=", getModel().getDataEntity().getPkValue());
        filter.and("srcbillentryid", "=", row.getString("srcentryid"));
        BigDecimal cost = BigDecimal.ZERO;
        for (DynamicObject item : QueryServiceHelper.query("pbd_costquobill", "entryentity.amount amount",
                new QFilter[] { filter })) {
            cost = cost.add(item.getBigDecimal("amount"));
        }
        getModel().setValue("maintaincostlist", cost.signum() > 0, rowIndex);
        if (cost.signum() > 0) {
            getModel().setValue("2".equals(getModel().getDataEntity().getString("taxtype")) ? "price" : "taxprice",
                    cost, rowIndex);
        }
        getView().updateView(MATERIAL_ENTRY, rowIndex);
    }
}
