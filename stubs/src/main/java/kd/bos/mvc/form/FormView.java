// Stand-in for the host platform's form view: it creates the plug-ins its metadata lists, runs the platform's
// open sequence, fires the plug-ins' events for what a user does, and keeps what it shows for a run to read.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.host.FormHost;
import kd.bos.host.Listeners;
import kd.bos.host.MapPageCache;
import kd.bos.host.Meta;
import kd.bos.host.ModelListener;
import kd.bos.host.Plugins;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView, ModelListener {
    private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.container.",
            "kd.bos.form.field.", "kd.bos.list.", "kd.bos.ext.form.control.", "kd.bos.form.chart." };

    protected final FormShowParameter parameter;
    protected final AbstractFormDataModel model;
    protected final Meta meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new MapPageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<Object>> itemClickListeners = new HashMap<>();
    private final Map<String, List<Object>> clickListeners = new HashMap<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<String> confirmDetails = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private FormView parentView;
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean opened;
    private boolean closed;

    public FormView(FormShowParameter parameter, Meta meta, AbstractFormDataModel model) {
        this.parameter = parameter;
        this.meta = meta;
        this.model = model;
        model.setListener(this);
    }

    public void setParentView(FormView parentView) {
        this.parentView = parentView;
    }

    // ---- the platform's open sequence ----

    /** Creates the plug-ins and runs the open sequence; false when a plug-in cancelled the open. */
    public boolean open() {
        for (String name : meta.getPlugins(pluginKey())) {
            AbstractFormPlugin plugin = Plugins.create(name);
            plugin.setView(this);
            plugins.add(plugin);
        }
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (parentView != null && pre.getCancelMessage() != null) {
                parentView.showTipNotification(pre.getCancelMessage());
            }
            return false;
        }
        createData();
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        bindGrids();
        opened = true;
        return true;
    }

    protected String pluginKey() {
        return "plugins";
    }

    protected void createData() {
        model.createNewData();
        setDefaults();
        fire(p -> p.afterCreateNewData(new EventObject(this)));
        model.setDataChanged(false);
    }

    /**
     * A new data object takes the header fields' declared defaults: "currentorg" is the request context's org,
     * "defaultbilltype" the default bill type of the form (bos_billtype with billformid and isdefault).
     */
    private void setDefaults() {
        JSONObject fields = meta.getJson().getJSONObject("fields");
        model.beginInit();
        for (String name : fields == null ? new ArrayList<String>() : fields.keySet()) {
            Object value = meta.fieldSpec(name).get("default");
            if ("currentorg".equals(value)) {
                value = RequestContext.get().getOrgId();
            } else if ("defaultbilltype".equals(value)) {
                DynamicObject type = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter("billformid", "=",
                        getEntityId()).and("isdefault", "=", true).toArray());
                value = type == null ? null : type.get("id");
            }
            if (value != null) {
                model.setValue(name, value);
            }
        }
        model.endInit();
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- model events ----

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        fire(p -> p.beforeDeleteRow(e));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        fire(p -> p.afterDeleteRow(e));
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** The control of the key: declared in metadata "controls" (key: type), or the editor of a declared field. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String type = controlType(key);
            if (type == null) {
                return null;
            }
            control = newControl(type);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
            if (control instanceof Container) {
                addItems((Container) control);
            }
        }
        return (T) control;
    }

    /** The controls a container holds: metadata "items" (key: the control keys inside). */
    private void addItems(Container container) {
        JSONObject declared = meta.getJson().getJSONObject("items");
        JSONArray keys = declared == null ? null : declared.getJSONArray(container.getKey());
        if (keys == null) {
            return;
        }
        for (Object key : keys) {
            Control item = getControl((String) key);
            if (item == null) {
                item = new Control();
                item.setKey((String) key);
                item.setView(this);
            }
            container.getItems().add(item);
        }
    }

    /** The editor of a field on an entry row. */
    @Override
    public Control getFlexControl(String key, int row) {
        // The row is ignored here, so every row shares one control; the platform gives the editor
        // of that row's cell.
        return getControl(key);
    }

    /** The client proxy (IClientViewProxy): the actions added are kept for a run to read. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            IClientViewProxy proxy = (name, param) -> clientActions.add(new Object[] { name, param });
            return (T) proxy;
        }
        return null;
    }

    /** The client actions added, each { name, param }. */
    public List<Object[]> getClientActions() {
        return clientActions;
    }

    protected String controlType(String key) {
        JSONObject declared = meta.getJson().getJSONObject("controls");
        if (declared != null && declared.containsKey(key)) {
            return declared.getString(key);
        }
        if ("tbmain".equals(key) || "toolbarap".equals(key)) {
            return "Toolbar";
        }
        JSONObject items = meta.getJson().getJSONObject("items");
        if (items != null && items.get(key) instanceof JSONArray) {
            return "Container";
        }
        IDataEntityProperty prop = meta.getType().getAllFields().get(key);
        if (prop == null && meta.getType().getAllEntities().containsKey(key) && !key.equals(meta.getId())) {
            return "EntryGrid";
        }
        if (prop instanceof BasedataProp) {
            return "BasedataEdit";
        }
        if (prop instanceof ComboProp) {
            return "ComboEdit";
        }
        return prop == null || prop instanceof EntryProp ? null : "FieldEdit";
    }

    private static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("control type " + type);
    }

    public void addItemClickListener(String toolbar, Object listener) {
        itemClickListeners.computeIfAbsent(toolbar, k -> new Listeners<>()).add(listener);
    }

    public void addClickListener(String key, Object listener) {
        clickListeners.computeIfAbsent(key, k -> new Listeners<>()).add(listener);
    }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (a cancel stops it), the operation, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = operationType(operateKey);
        String name = FormMetadataCache.getFormOperation(meta.getId(), operateKey).getOperateName().getLocaleValue();
        AbstractOperate operate = "donothing".equals(type) ? new Donothing(operateKey, name, option)
                : new FormOperate(operateKey, name, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRows());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        result = doOperation(type, operateKey, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The operation's type: from metadata "operations" (key: type), else the key when the host knows it. */
    protected String operationType(String operateKey) {
        JSONObject declared = meta.getJson().getJSONObject("operations");
        if (declared != null && declared.containsKey(operateKey)) {
            return declared.getString(operateKey);
        }
        switch (operateKey) {
            case "save":
            case "savebackend":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
            case "refresh":
            case "close":
            case "newentry":
            case "deleteentry":
            case "copy":
                return operateKey;
            default:
                return "donothing";
        }
    }

    protected OperationResult doOperation(String type, String operateKey, OperateOption option) {
        OperationResult result = new OperationResult();
        switch (type) {
            case "close":
                close();
                break;
            case "newentry":
                model.createNewEntryRow(operationEntry(operateKey));
                break;
            case "deleteentry":
                String entry = operationEntry(operateKey);
                EntryGrid grid = getControl(entry);
                int[] rows = grid == null || grid.getSelectRows().length == 0
                        ? new int[] { model.getEntryCurrentRowIndex(entry) } : grid.getSelectRows();
                model.deleteEntryRows(entry, rows);
                break;
            case "refresh":
                refresh();
                break;
            case "donothing":
                break;
            default:
                return dataOperation(type, operateKey, option);
        }
        return result;
    }

    /** The entry an entry operation acts on: metadata "operationEntries" (key: entry), else the first entry. */
    private String operationEntry(String operateKey) {
        JSONObject declared = meta.getJson().getJSONObject("operationEntries");
        if (declared != null && declared.containsKey(operateKey)) {
            return declared.getString(operateKey);
        }
        for (IDataEntityProperty prop : meta.getType().getProperties()) {
            if (prop instanceof EntryProp) {
                return prop.getName();
            }
        }
        return "entryentity";
    }

    /** An operation on the form's data; a dynamic form has none to store, so it only succeeds. */
    protected OperationResult dataOperation(String type, String operateKey, OperateOption option) {
        return OperationServiceHelper.executeOperate(type, getEntityId(), new DynamicObject[0], option);
    }

    protected void refresh() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        bindGrids();
    }

    /** Binds the entry grids someone listens to, as the data goes to the client. */
    protected void bindGrids() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof EntryGrid && ((EntryGrid) control).hasBindListeners()) {
                ((EntryGrid) control).bindData();
            }
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    // ---- what a user does ----

    /** The user sets a value, as IDataModel.setValue does. */
    public void setValue(String field, Object value) {
        model.setValue(field, value);
    }

    /** The user clicks a toolbar item, bound to an operation or not. */
    public void clickItem(String toolbar, String itemKey, String operationKey) {
        List<ItemClickListener> listeners = new Listeners<>();
        for (Object l : itemClickListeners.getOrDefault(toolbar, new ArrayList<>())) {
            listeners.add((ItemClickListener) l);
        }
        Control control = getControl(toolbar);
        if (control instanceof Toolbar) {
            ((Toolbar) control).getItemClickListeners().forEach(listeners::add);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, itemKey, operationKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
        ItemClickEvent click = new ItemClickEvent(control, itemKey, operationKey);
        listeners.forEach(l -> l.itemClick(click));
    }

    /** The user clicks a button or other control. */
    public void click(String key) {
        Control control = getControl(key);
        List<Object> listeners = new Listeners<>();
        listeners.addAll(clickListeners.getOrDefault(key, new ArrayList<>()));
        if (control != null) {
            control.getClickListeners().forEach(listeners::add);
        }
        if (control instanceof Image) {
            plugins.forEach(listeners::add);
        }
        EventObject e = new EventObject(control != null ? control : key);
        listeners.forEach(l -> ((ClickListener) l).click(e));
    }

    /** The user opens the F7 list of a base-data field: the list parameter after the plug-ins' filters, or null. */
    public ListShowParameter openF7(String field, int row) {
        BasedataEdit edit = getControl(field);
        IDataEntityProperty prop = model.getProperty(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, list);
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(e));
        if (e.isCancel()) {
            return null;
        }
        list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return list;
    }

    /** The user picks rows in the F7 list of a field: the first sets the value, then afterF7Select fires. */
    public void selectF7(String field, int row, Object... pks) {
        BasedataEdit edit = getControl(field);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk, null, null));
        }
        if (pks.length > 0) {
            model.setValue(field, pks[0], row);
        }
        AfterF7SelectEvent e = new AfterF7SelectEvent(edit, row, rows);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(e));
    }

    /**
     * The user types numbers into a base-data field (pasting several fills the rows from the row given on): each
     * sets the value of the base data of that number, then afterF7Select fires with the texts typed.
     */
    public void inputF7(String field, int row, String... texts) {
        BasedataEdit edit = getControl(field);
        String entity = ((BasedataProp) model.getProperty(field)).getBaseEntityId();
        for (int i = 0; i < texts.length; i++) {
            DynamicObject found = QueryServiceHelper.queryOne(entity, "id",
                    new QFilter[] { new QFilter("number", "=", texts[i]) });
            model.setValue(field, found == null ? null : found.get("id"), row + i);
        }
        AfterF7SelectEvent e = new AfterF7SelectEvent(edit, row, new ListSelectedRowCollection());
        Collections.addAll(e.getInputTexts(), texts);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(e));
    }

    /** The user answers the shown confirm. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    /** The custom control of the key sends an event to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control control = getControl(key);
        CustomEventArgs e = new CustomEventArgs(control != null ? control : this, key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    /** The client calls back with the name added by addClientCallBack. */
    public void clientCallBack(String name) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name);
        fire(p -> p.clientCallBack(e));
    }

    /**
     * The user imports rows into an entry. beforeImportEntry gets the rows (entry -> ImportEntryData) and the
     * logger (entry -> [logger]) and may drop rows; the rest become entry rows without change events, then
     * afterImportData fires. A row holds "rowNum" and field values; a base-data value is an object with "id"
     * or "number".
     */
    public void importEntry(String entry, List<JSONObject> rows, Object logger) {
        List<ImportEntryData> data = new ArrayList<>();
        rows.forEach(r -> data.add(new ImportEntryData(r)));
        Map<String, List<ImportEntryData>> source = new HashMap<>();
        source.put(entry, data);
        Map<String, List<Object>> loggers = new HashMap<>();
        loggers.put(entry, new ArrayList<>(Collections.singletonList(logger)));
        BeforeImportEntryEventArgs before = new BeforeImportEntryEventArgs(source, loggers);
        fire(p -> p.beforeImportEntry(before));
        model.beginInit();
        for (ImportEntryData row : data) {
            int index = model.createNewEntryRow(entry);
            for (Map.Entry<String, Object> value : row.getData().entrySet()) {
                if (!"rowNum".equals(value.getKey())) {
                    model.setValue(value.getKey(), importValue(value.getKey(), value.getValue()), index);
                }
            }
        }
        model.endInit();
        ImportDataEventArgs after = new ImportDataEventArgs(this);
        fire(p -> p.afterImportData(after));
    }

    /** An imported value: a base-data object given by "id" or "number" becomes its id. */
    private Object importValue(String field, Object value) {
        IDataEntityProperty prop = model.getProperty(field);
        if (!(prop instanceof BasedataProp) || !(value instanceof JSONObject)) {
            return value;
        }
        JSONObject ref = (JSONObject) value;
        if (ref.containsKey("id")) {
            return ref.get("id");
        }
        DynamicObject found = QueryServiceHelper.queryOne(((BasedataProp) prop).getBaseEntityId(), "id",
                new QFilter[] { new QFilter("number", "=", ref.getString("number")) });
        return found == null ? null : found.get("id");
    }

    /**
     * The user fills the value of a field on a row down into the rows after it: beforeBatchFillEntry's
     * predicate (on RowItems) picks the rows that get it.
     */
    public void batchFillEntry(String entry, String field, int row) {
        Control grid = getControl(entry);
        BeforeBatchFillEntryArgs before = new BeforeBatchFillEntryArgs(grid != null ? grid : this);
        fire(p -> p.beforeBatchFillEntry(before));
        Object value = model.getValue(field, row);
        for (int i = row + 1; i < model.getEntryRowCount(entry); i++) {
            if (before.getPredicate().test(new BeforeBatchFillEntryArgs.RowItem(i))) {
                model.setValue(field, value, i);
            }
        }
    }

    // ---- child forms ----

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        // The custom parameters reach the form as the client hands them back: a collection as a JSON array.
        child.getCustomParams().replaceAll(
                (k, v) -> v instanceof Collection ? new JSONArray(new ArrayList<Object>((Collection<?>) v)) : v);
        FormView view = FormHost.create(child);
        view.setParentView(this);
        shownForms.add(view);
        view.open();
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The form shown last from this one. */
    public FormView getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parentView != null && callBack != null) {
            parentView.closedCallBack(callBack, returnData);
        }
    }

    /** Hands a child's close to the plug-in of the callback. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(e);
            return;
        }
        fire(p -> {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
            }
        });
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    // ---- what the view shows ----

    private void show(String kind, String text) {
        show(kind, text, null);
    }

    private void show(String kind, String text, String detail) {
        messages.add(new String[] { kind, text, detail });
    }

    /** The texts shown, in order. */
    public List<String> getMessages() {
        List<String> texts = new ArrayList<>();
        messages.forEach(m -> texts.add(m[1]));
        return texts;
    }

    /** The texts shown of one kind: message, error, tip, success or confirm. */
    public List<String> getMessages(String kind) {
        List<String> texts = new ArrayList<>();
        messages.stream().filter(m -> m[0].equals(kind)).forEach(m -> texts.add(m[1]));
        return texts;
    }

    /** The details shown with the texts of one kind, in order (null where a text had none). */
    public List<String> getDetails(String kind) {
        List<String> details = new ArrayList<>();
        messages.stream().filter(m -> m[0].equals(kind)).forEach(m -> details.add(m[2]));
        return details;
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored here, so every such message is kept as kind "message"; the
        // platform uses the type to choose how the message box looks.
        show("message", message, detail);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is ignored here; the platform keeps the tip on screen for that many
        // milliseconds.
        show("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, new ConfirmCallBackListener(null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        show("confirm", message);
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        confirmDetails.add(detail);
        showConfirm(message, options, listener);
    }

    /** The details of the confirms shown with one, in order. */
    public List<String> getConfirmDetails() {
        return confirmDetails;
    }

    /**
     * Does nothing here; the platform shows a loading mask with this text on the client.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    /**
     * Does nothing here; the platform removes the loading mask from the client.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Whether a control is visible: as last set, else true. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    /** Whether a control is enabled: as last set, else true. */
    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }

    /**
     * Does nothing here; the platform sends the whole form's data to the client again.
     */
    @Override
    public void updateView() {
    }

    /** The control's data goes to the client again: an entry grid someone listens to is bound again. */
    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        if (control instanceof EntryGrid && ((EntryGrid) control).hasBindListeners()) {
            ((EntryGrid) control).bindData();
        }
    }

    /**
     * Does nothing here; the platform refreshes that control on the given entry row in the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        // The settings are only kept here for a run to read; the platform sends them to the
        // control on the client.
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(config);
    }

    /** The metadata of a control as updated so far. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<>());
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** The client callbacks added, in order. */
    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    /**
     * Does nothing here; the platform sends the given view's pending client updates to its page.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }
}
