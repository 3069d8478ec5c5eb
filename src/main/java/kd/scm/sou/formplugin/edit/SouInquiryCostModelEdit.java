/*
 * Keeps each inquiry material row's cost structure model link in step with the grid and opens the
 * cost-related forms. The "costmodelview" operation item in column "operationcolumnap" is hidden
 * or shown per row, based on whether that row has a costmodel. This happens through a package-data
 * listener, again after binding, and whenever costmodel, material or enablecostitem change.
 * Successful operations are routed by afterDoOperation to a cost model preview, the bill's cost
 * model form, or a quotation summary built from sou_quote and pbd_costquobill queries. getQuoBill
 * writes "costmodelid" into the page cache, and showCostPrice reads it afterwards, so that order
 * of calls matters.
 */
package kd.scm.sou.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.costmodel.CostModelUtils;
import kd.scm.soucore.func.SouOperationUnVisiblePackDataListener;

public class SouInquiryCostModelEdit extends AbstractBillPlugIn {

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("materialentry");
        // The row predicate yields true exactly when the row's costmodel is null; for example, a
        // row with no cost model gives true and one with a model gives false.
        SouOperationUnVisiblePackDataListener souOperationUnVisiblePackDataListener = new SouOperationUnVisiblePackDataListener(
                "operationcolumnap", "costmodelview", null, null, rowData -> {
                    boolean hascostmodel = false;
                    if (rowData.getDynamicObject("costmodel") != null) {
                        hascostmodel = true;
                    }

                    return !hascostmodel;
                });

        // Registering here, in initialize, attaches the listener before the grid packages any row
        // data.
        entryGrid.addPackageDataListener(souOperationUnVisiblePackDataListener);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Once the loaded data is bound, every row's operation item is brought in line with its
        // saved costmodel.
        setallCostmodelview();
    }

    /**
     * Walks the entry by index, so grid row i is entry row i, hiding the item where costmodel is
     * null and showing it otherwise; an empty entry changes nothing.
     */
    private void setallCostmodelview() {
        DynamicObjectCollection materialentrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
        for (int i = 0; i < materialentrys.size(); i++) {
            DynamicObject materialRow = materialentrys.get(i);
            EntryGrid grid = this.getControl("materialentry");
            List<String> opList = new ArrayList<String>(1);
            opList.add("costmodelview");
            if (materialRow.getDynamicObject("costmodel") == null) {
                grid.hideOperateItems("operationcolumnap", i, opList);
            } else {
                grid.showOperateItems("operationcolumnap", i, opList);
            }
        }
    }

    /**
     * Sets costmodel to null on every row through the model; it is used when cost items are
     * switched off.
     */
    private void clearCostmodel() {
        DynamicObjectCollection materialentrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
        for (int i = 0; i < materialentrys.size(); i++) {
            this.getModel().setValue("costmodel", null, i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final BasedataEdit indicatorEdit = this.getControl("costmodel");
        // Each F7 lookup on costmodel passes through setCostmodelF7, which may cancel it or narrow
        // it before the picker opens.
        indicatorEdit.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> setCostmodelF7(evt));
    }

    // 设置基础资料F7过滤条件
    private void setCostmodelF7(BeforeF7SelectEvent evt) {
        // The filter uses the current row of materialentry, which is the row whose costmodel cell
        // is being picked.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
        String materialname = (String) this.getModel().getValue("materialnametext", rowIndex);
        // The lookup is cancelled only when both the material and its name text are empty; a row
        // with name text alone goes on to filtering.
        if (material == null && StringUtils.isEmpty(materialname)) {
            evt.setCancel(true);
            this.getView().showMessage(ResManager.loadKDString("请先录入“物料编码”或者“物料名称”。", "SouInquiryCostModelEdit_4", "scm-sou-formplugin", new Object[0]));
            return;
        }
        // When only the name text is given, both ids stay 0, so the filter is built from (0, 0).
        Long materialid = 0L;
        Long groupid = 0L;
        if (material != null) {
            materialid = material.getLong("id");
            groupid = material.getLong("group.id");
        }

        QFilter filter = CostModelUtils.getCostModelFilter(materialid, groupid);
        evt.addCustomQFilter(filter);
    }

    /**
     * Toggles the one operation item for a single row: ishide true hides it, false shows it.
     */
    private void hideCostModel(int index, boolean ishide) {
        EntryGrid grid = this.getControl("materialentry");
        List<String> opList = new ArrayList<String>(1);
        opList.add("costmodelview");
        if (ishide) {
            grid.hideOperateItems("operationcolumnap", index, opList);
        } else {
            grid.showOperateItems("operationcolumnap", index, opList);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = ((AbstractOperate) e.getSource()).getOperateKey();
        // A null or failed result stops here, so none of the handlers below run after a failed
        // operation.
        if (e.getOperationResult() == null || e.getOperationResult().isSuccess() == false) {
            return;
        }
        switch (operate) {
            case "costmode":
                setCostmodel();
                break;
            case "showcostprice":
                showCostPrice();
                break;
            case "costmodelview":
                costmodelview();
                break;
            case "deleterow":


                break;
        }

    }

    /**
     * Needs a saved bill, where an id of null or "0" counts as unsaved, and a costmodel on the
     * current row; otherwise it shows a message and stops.
     */
    private void costmodelview() {
        if (this.getModel().getValue("id") == null ||
                "0".equals(this.getModel().getValue("id").toString())) {
            this.getView().showMessage(ResManager.loadKDString("请先保存单据。", "SouInquiryCostModelEdit_0", "scm-sou-formplugin", new Object[0]));
            return;
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
        if (this.getModel().getValue("costmodel", rowIndex) == null) {
            this.getView().showMessage(ResManager.loadKDString("没有维护成本结构模型，无法预览，请先维护成本结构模型。", "SouInquiryCostModelEdit_3", "scm-sou-formplugin", new Object[0]));
            return;
        }
        // The preview form receives the cost model id as "billid" and has both "isreview" and
        // "isonlyreview" set to "true", so it opens as a read-only preview in a new main tab.
        Long costmodelid = ((DynamicObject) this.getModel().getValue("costmodel", rowIndex)).getLong("id");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbd_costquotationtmp");
        String isreview = "true";
        parameter.setCustomParam("billid", costmodelid);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("isreview", isreview);
        parameter.setCustomParam("isonlyreview", isreview);
        this.getView().showForm(parameter);

    }

    private void setCostmodel() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pbd_billcostmodel");

        // The id check comes before any query, because the srcbillid filter below needs the saved
        // bill id.
        if (this.getModel().getValue("id") == null ||
                "0".equals(this.getModel().getValue("id").toString())) {
            this.getView().showMessage(ResManager.loadKDString("请先保存单据。", "SouInquiryCostModelEdit_0", "scm-sou-formplugin", new Object[0]));
            return;
        }
        QFilter filter = new QFilter("srcbillid", "=", this.getModel().getValue("id").toString());
        DynamicObjectCollection col = QueryServiceHelper.query("pbd_billcostmodel", "srcbillid,id", new QFilter[]{filter});
        // If a pbd_billcostmodel for this bill already exists, the first match is opened by
        // primary key; otherwise the form opens with no pk and gets only billid and billtype.
        if (col.size() > 0) {
            parameter.setPkId(col.get(0).getLong("id"));
        }
        parameter.setCustomParam("billid", this.getModel().getValue("id"));
        parameter.setCustomParam("billtype", "sou_inquiry");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    private void showCostPrice() {
        IFormView view = this.getView();
        EntryGrid grid = (EntryGrid) view.getControl("materialentry");
        int[] selectRows = grid.getSelectRows();
        // Exactly one selected row is required; for example, selecting zero or two rows only shows
        // the message.
        if (selectRows == null || selectRows.length != 1) {
            this.getView().showMessage(ResManager.loadKDString("请先选择一行物料分录。", "SouInquiryCostModelEdit_1", "scm-sou-formplugin", new Object[0]));
            return;
        }
        IDataModel model = getModel();
        DynamicObjectCollection entryCols = model.getEntryEntity("materialentry");
        // getQuoBill runs before the parameters are filled in, because it caches the costmodelid
        // that is read further down.
        Set<Long> costquobills = this.getQuoBill(entryCols.get(selectRows[0]).getLong("id"));
        FormShowParameter fparameter = new FormShowParameter();
        fparameter.setFormId("pbd_showquotation");
        if (costquobills == null || costquobills.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("所选择的分录没有进行成本明细报价。", "SouInquiryCostModelEdit_2", "scm-sou-formplugin", new Object[0]));
            return;
        }
        fparameter.setCustomParam("costquobills", costquobills);
        fparameter.setCustomParam("billtype", "sou_inquiry");
        // Reads the value getCostquobill last put under "costmodelid" in this page's cache.
        fparameter.setCustomParam("costmodelid", this.getPageCache().get("costmodelid"));
        fparameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fparameter);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String filedkey = e.getProperty().getName();
        if ("enablecostitem".equals(filedkey)) {
            // The new value is read back from the data entity; only switching cost items off
            // triggers work, which clears every row's model and re-hides the items.
            boolean enablecostitem = this.getModel().getDataEntity(true).getBoolean("enablecostitem");
            if (!enablecostitem) {
                this.clearCostmodel();
                setallCostmodelview();
            }
        } else if ("costmodel".equals(filedkey)) {
            // The button is toggled on the changed row, and updateView refreshes the grid so the
            // change shows.
            int rowIndex = changeSet[0].getRowIndex();
            DynamicObject costmodel = (DynamicObject) changeSet[0].getNewValue();
            if (costmodel != null) {
                hideCostModel(rowIndex, false);
            } else {
                hideCostModel(rowIndex, true);
            }
            this.getView().updateView("materialentry");
        } else if ("material".equals(filedkey)) {
            int rowIndex = changeSet[0].getRowIndex();
            // A new material drops the row's cost model, since the F7 filter that allowed that
            // model depended on the previous material and its group.
            this.getModel().setValue("costmodel", null, rowIndex);
        }
    }

    /**
     * Finds this bill's pbd_billcostmodel entry whose srcbillentryid matches the current row and
     * returns the first costmodel id found, or 0 when nothing matches.
     */
    private Long getBillCostmodel() {
        Long costmodelid = 0L;
        QFilter filter = new QFilter("srcbillid", "=", this.getModel().getValue("id").toString());
        int rowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
        DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
        QFilter entryfilter = new QFilter("entryentity.srcbillentryid", "=", materialentry.get(rowIndex).get("id"));
        DynamicObjectCollection col = QueryServiceHelper.query("pbd_billcostmodel", "srcbillid,id,entryentity.costmodel.id", new QFilter[]{filter, entryfilter});
        if (col.size() > 0) {
            if (col.get(0) != null) {
                costmodelid = col.get(0).getLong("entryentity.costmodel.id");
            }
        }
        return costmodelid;
    }

    private Set<Long> getQuoBill(Long entryid) {
        // A null or 0 entry id, such as an unsaved row, returns an empty set without querying, and
        // showCostPrice then reports that no cost quotation exists.
        if (entryid == null || entryid == 0) {
            return new HashSet<Long>();
        }
        Set<Object> quoids = queryQuoteSupInfos(entryid);
        return getCostquobill(quoids, entryid);
    }

    /**
     * Collects the ids of pbd_costquobill records that belong to any of the given quotes and point
     * at this inquiry entry.
     */
    private Set<Long> getCostquobill(Set<Object> quoids, Long entryid) {
        QFilter filter = new QFilter("quobillid", "in", quoids);
        QFilter sfilter = new QFilter("srcbillentryid", "=", entryid.toString());
        Set<Long> costquobills = new HashSet<Long>();
        //获取所有成本报价单信息
        DynamicObjectCollection col = QueryServiceHelper.query("pbd_costquobill", "id,costmodel.id", new QFilter[]{filter, sfilter});

        // Each record that has a costmodel overwrites the cached "costmodelid", so with several
        // such records the last one iterated is what showCostPrice passes on.
        col.forEach(entry -> {
            costquobills.add(Long.parseLong(entry.get("id").toString()));
            if (entry.get("costmodel.id") != null) {
                this.getPageCache().put("costmodelid", entry.get("costmodel.id").toString());
            }
        });

        return costquobills;
    }

    /**
     * 查询报价信息
     *
     * @return 报价单id集合
     */
    protected Set<Object> queryQuoteSupInfos(Long entryid) {
        Set<Object> quoids = new HashSet<>(8);
        // 过滤报价单有效物料价格的报价单
        DynamicObjectCollection infos = QueryServiceHelper.query("sou_quote", "id", new QFilter[]{new QFilter("materialentry.srcentryid", "=", entryid.toString()).and(new QFilter("materialentry.entrystatus", "=", "A")).and(new QFilter("materialentry.taxprice", ">", 0)).and(new QFilter("billstatus", "=", "C"))});
        for (DynamicObject obj : infos) {
            quoids.add(obj.get("id").toString());
        }
        return quoids;
    }
}
