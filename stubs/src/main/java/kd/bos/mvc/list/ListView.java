// Stand-in for the host platform's list view: rows of the bill entity from the store through the list data
// provider, filtered by setFilter and by the filter constants of its metadata ("listFilterConstants": {field:
// parser class}, as a filter scheme uses them); operations act on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Meta;
import kd.bos.host.Plugins;
import kd.bos.host.Query;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Builds list rows in memory: createData lets plug-ins supply a provider, then loadRows merges the
 * setFilter filters, custom filters and metadata filter constants into it. Selecting rows, data
 * operations, refresh and updates of billlistap all read the rows again.
 */
public class ListView extends FormView {
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(ListShowParameter parameter) {
        super(parameter, listMeta(parameter), new BillModel(Meta.of(parameter.getBillFormId()).getType()));
    }

    /** The list form's own metadata where it lists plug-ins (a mobile list, say), else the bill's. */
    private static Meta listMeta(ListShowParameter parameter) {
        String formId = parameter.getFormId();
        if (formId != null && Meta.of(formId).getJson().containsKey("listPlugins")) {
            return Meta.of(formId);
        }
        return Meta.of(parameter.getBillFormId());
    }

    @Override
    protected String pluginKey() {
        return "listPlugins";
    }

    @Override
    protected String controlType(String key) {
        return "billlistap".equals(key) ? "BillList" : super.controlType(key);
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected void createData() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(p -> ((IListPlugin) p).beforeCreateListDataProvider(args));
        provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        loadRows();
    }

    private void loadRows() {
        ListShowParameter list = (ListShowParameter) parameter;
        SetFilterEvent e = new SetFilterEvent(this, list.getListFilterParameter().getQFilters());
        e.setOrderBy(list.getListFilterParameter().getOrderBy());
        fire(p -> ((IListPlugin) p).setFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        JSONObject constants = meta.getJson().getJSONObject("listFilterConstants");
        if (constants != null) {
            for (String field : constants.keySet()) {
                AbstractFilterContantParser parser = Plugins.create(constants.getString(field));
                QFilter filter = parser.parse(field);
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        provider.setEntityId(getBillFormId());
        provider.setQFilters(filters);
        provider.setOrderByExpr(e.getOrderBy());
        // All rows are read at once (start 0, limit -1), with no paging.
        rows = provider.getData(0, -1);
    }

    public ListDataProvider getProvider() {
        return provider;
    }

    /** The rows the list shows. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The user selects the rows of these bills. */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (Query.equalValues(row.getPkValue(), pk)) {
                    // Each selected row carries no entry key and takes its status from the
                    // billstatus field.
                    selectedRows.add(new ListSelectedRow(row.getPkValue(), null, row.getString("billstatus")));
                }
            }
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected OperationResult dataOperation(String type, String operateKey, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(type, getBillFormId(),
                selectedRows.getPrimaryKeyValues(), option);
        loadRows();
        return result;
    }

    @Override
    protected void refresh() {
        loadRows();
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    public void refreshRows() {
        loadRows();
    }

    /** The list control's data goes to the client again: its rows are read again. */
    @Override
    public void updateView(String key) {
        if ("billlistap".equals(key)) {
            loadRows();
        }
        super.updateView(key);
    }
}
