// Part of the host stand-in: the one view of every open form or list; it delivers events to the plugins and records what they ask.
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.EntryState;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SumDataLoadOnFirstSetEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;

/**
 * Stands in for the platform's form and list view in tests: it delivers events to its plugins and
 * stores what they ask of the client in the `record` map, keyed by kind, for a test to read.
 * Events go through `call`, which uses reflection to find a public method of that name. A plugin
 * that lacks the method is skipped, and a runtime exception the plugin throws reaches the caller
 * unwrapped. Loading a list fires its events in the platform's order (entity type, columns, data
 * provider, setFilter, package data, totals) and reads its rows from `Store`. An operation fires
 * `beforeDoOperation`, applies to `Store` the effect its form metadata describes, fires
 * `afterDoOperation`, and refreshes a list unless told not to. `close` fires `beforeClosed` and
 * then the `closedCallBack` of the parent view's plugin that the close callback names.
 */
public class HostView extends ListView implements IBillView, IClientViewProxy {
    /** Every view opened, by page id, in the order opened. */
    public static final Map<String, HostView> PAGES = new LinkedHashMap<>();

    private final FormShowParameter parameter;
    private final String entityId;
    private final boolean list;
    private final HostView parent;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final HostModel model;
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** What the plugins asked of the host, by kind. */
    public final Map<String, Object> record = new LinkedHashMap<>();
    private final List<Object> selected = new ArrayList<>();
    private final Map<String, int[]> entrySelections = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    HostView(FormShowParameter parameter, String entityId, boolean list, HostView parent, DynamicObject data) {
        this.parameter = parameter;
        this.entityId = entityId;
        this.list = list;
        this.parent = parent;
        this.model = new HostModel(this, data);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> recordList(String kind) {
        return (List<T>) record.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> recordMap(String kind) {
        return (Map<String, Object>) record.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    /** Delivers an event to every plugin that has the method (the plugin bases declare each as a no-op). */
    public void fire(String method, Class<?> argType, Object arg) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            call(plugin, method, argType, arg);
        }
    }

    static void call(Object plugin, String method, Class<?> argType, Object arg) {
        Method m;
        try {
            m = argType == null ? plugin.getClass().getMethod(method) : plugin.getClass().getMethod(method, argType);
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            m.setAccessible(true);
            if (argType == null) {
                m.invoke(plugin);
            } else {
                m.invoke(plugin, arg);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- events fired by the runner or a test ----

    public void click(String key) {
        BeforeClickEvent before = new BeforeClickEvent(getControl(key));
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.listensToClick(key)) {
                plugin.beforeClick(before);
            }
        }
        if (before.isCancel()) {
            return;
        }
        EventObject evt = new EventObject(getControl(key));
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.listensToClick(key)) {
                plugin.click(evt);
            }
        }
    }

    /** Opens the lookup of a basedata field: its F7 listeners filter the list parameter; the rows it would list are recorded. */
    public void f7(String field) {
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(Meta.ref(entityId, field));
        Control control = getControl(field);
        boolean cancel = false;
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener listener : ((BasedataEdit) control).getF7Listeners()) {
                BeforeF7SelectEvent evt = new BeforeF7SelectEvent(control, field, lookup);
                listener.beforeF7Select(evt);
                cancel = cancel || evt.isCancel();
            }
        }
        if (cancel) {
            recordValue("f7Rows", field, "cancelled");
            return;
        }
        recordValue("f7Params", field, lookup.getCustomParams());
        List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().getQFilters());
        filters.add(lookup.getListFilterParameter().getFilter());
        if (control instanceof BasedataEdit) {
            filters.add(((BasedataEdit) control).getQFilter());
        }
        recordValue("f7Rows", field, Store.select(lookup.getBillFormId(), filters.toArray(new QFilter[0])).stream()
            .map(DynamicObject::getPkValue).toList());
    }

    /** Records one keyed value under a kind (label texts, progress ...). */
    public void recordValue(String kind, String key, Object value) {
        recordMap(kind).put(key, value);
    }

    /** The rows a list shows: its show parameter's filters and those its plugins add in setFilter, in its order. */
    public List<DynamicObject> listRows() {
        SetFilterEvent setFilter = listFilter();
        List<DynamicObject> rows = Store.select(entityId, setFilter.getQFilters().toArray(new QFilter[0]));
        Store.sort(rows, setFilter.getOrderBy());
        return rows;
    }

    /** The list's filters and order: its show parameter's (and the current version's of a versioned entity), then as its plugins change them in setFilter. */
    public SetFilterEvent listFilter() {
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        if (Meta.form(entityId).getBooleanValue("versioned")) {
            filters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        if (parameter instanceof ListShowParameter) {
            if (((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
                filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
            }
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) parameter).getListFilterParameter().getOrderBy();
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, null, filters);
        setFilter.setOrderBy(orderBy);
        fire("setFilter", SetFilterEvent.class, setFilter);
        return setFilter;
    }

    /** A click on a list hyperlink of a row; unless a plugin cancels, the row's form opens. */
    public void hyperlink(String field, Object pk) {
        BillList list = getControl("billlistap");
        list.setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field, 0));
        fire("billListHyperLinkClick", HyperLinkClickArgs.class, args);
        if (!args.isCancel()) {
            BillShowParameter row = new BillShowParameter();
            row.setFormId(entityId);
            row.setPkId(pk);
            row.setStatus(OperationStatus.VIEW);
            showForm(row);
        }
    }

    /** Shows the embedded forms named in the form metadata ("embeds"), each after beforeShowEmbedForm. */
    void showEmbeds() {
        for (Object item : Meta.form(parameter.getFormId()).getJSONArray("embeds") == null ? List.of()
            : Meta.form(parameter.getFormId()).getJSONArray("embeds")) {
            com.alibaba.fastjson.JSONObject embed = (com.alibaba.fastjson.JSONObject) item;
            EmbedForm control = new EmbedForm();
            control.setKey(embed.getString("key"));
            control.setView(this);
            control.setRefFormNumber(embed.getString("formId"));
            control.setRefModelType(embed.getString("modelType"));
            control.setJoinRightField(embed.getString("joinRightField"));
            control.setName(new LocaleString(embed.getString("name")));
            BillShowParameter shown = new BillShowParameter();
            shown.setFormId(control.getRefFormNumber());
            shown.setPageId(getPageId() + control.getKey());
            shown.setStatus(OperationStatus.VIEW);
            shown.setPkId(embed.containsKey("pkParam") ? parameter.getCustomParam(embed.getString("pkParam")) : null);
            fire("beforeShowEmbedForm", BeforeShowEmbedFormEvent.class, new BeforeShowEmbedFormEvent(control, shown));
            Host.open(shown, this);
            recordList("embedded").add(shown.getPageId());
        }
    }

    /** Clicks a toolbar item: delivered to the plugins that listen to item clicks. */
    public void itemClick(String itemKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.listensToItemClick()) {
                call(plugin, "itemClick", ItemClickEvent.class, evt);
            }
        }
    }

    /** Selects rows of an entry grid (row indexes), as the client would. */
    public void selectRows(String entryKey, int[] rows) {
        entrySelections.put(entryKey, rows);
    }

    /** A lookup list's OK: returns the selected rows to the parent and closes. */
    public void returnSelection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selected) {
            rows.add(new ListSelectedRow(pk));
        }
        returnDataToParent(rows);
        close();
    }

    /** Loads the list as the page opens (see loadList(boolean)). */
    public void loadList() {
        loadList(false);
    }

    /**
     * Loads the list: its entity type (getEntityType), the columns from the form metadata through beforeCreateListColumns,
     * the data provider (a plugin's own, if it hands one in) under the filters and order of setFilter, each cell through
     * beforePackageData / packageData, and, when sumDataLoadOnFirstSet asks for them, the totals. Records the columns
     * (captions set and frozen ones), the rows' ids, the cells that plugins formatted and the totals. selectAll: the
     * query fetches all rows for a select-all.
     */
    public void loadList(boolean selectAll) {
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType(entityId));
        fire("getEntityType", GetEntityTypeEventArgs.class, typeArgs);
        List<IListColumn> columns = new ArrayList<>();
        for (String key : Meta.strings(entityId, "columns")) {
            ListColumn column = "operation".equals(key) ? new ListOperationColumn() : new ListColumn();
            column.setListFieldKey(key);
            column.setHyperlink("number".equals(key));
            columns.add(column);
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        fire("beforeCreateListColumns", BeforeCreateListColumnsArgs.class, args);
        record.put("listColumns", args.getListColumns().stream().map(IListColumn::getListFieldKey).toList());
        Map<String, Object> captions = new LinkedHashMap<>();
        List<String> fixed = new ArrayList<>();
        for (IListColumn column : args.getListColumns()) {
            if (column instanceof ListColumn && ((ListColumn) column).getCaption() != null) {
                captions.put(column.getListFieldKey(), ((ListColumn) column).getCaption().getLocaleValue());
            }
            if (column instanceof ListColumn && ((ListColumn) column).isFixed()) {
                fixed.add(column.getListFieldKey());
            }
        }
        if (!captions.isEmpty()) {
            record.put("listCaptions", captions);
        }
        if (!fixed.isEmpty()) {
            record.put("fixedColumns", fixed);
        }
        record.put("hyperlinks", args.getListColumns().stream().filter(c -> ((ListColumn) c).isHyperlink())
            .map(IListColumn::getListFieldKey).toList());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fire("beforeCreateListDataProvider", BeforeCreateListDataProviderArgs.class, providerArgs);
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
            : providerArgs.getListDataProvider();
        SetFilterEvent filter = listFilter();
        provider.setEntityType(typeArgs.getNewEntityType());
        provider.getQueryBuilder().setEntityName(entityId);
        provider.getQueryBuilder().getFilters().addAll(filter.getQFilters());
        provider.getQueryBuilder().setOrderBy(filter.getOrderBy());
        provider.getQueryBuilder().setSelectedAllRows(selectAll);
        record.put("listFilters", filter.getQFilters().stream().filter(f -> f != null).map(String::valueOf).toList());
        record.put("listOrder", filter.getOrderBy());
        DynamicObjectCollection page = provider.getData(0, 0);
        fire("beforePackageData", BeforePackageDataEvent.class, new BeforePackageDataEvent(this, page));
        List<Object> cells = new ArrayList<>();
        List<Object> data = new ArrayList<>();
        for (DynamicObject row : page) {
            Map<String, Object> formatted = new LinkedHashMap<>();
            Map<String, Object> shown = new LinkedHashMap<>();
            for (IListColumn column : args.getListColumns()) {
                Object value = Store.path(row, column.getListFieldKey());
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(column.getListFieldKey()), row, value);
                fire("packageData", PackageDataEvent.class, cell);
                if (cell.getFormatValue() != value) {
                    formatted.put(column.getListFieldKey(), cell.getFormatValue());
                }
                Object text = cell.getFormatValue();
                shown.put(column.getListFieldKey(), text instanceof DynamicObject ? ((DynamicObject) text).getPkValue() : text);
            }
            cells.add(formatted);
            data.add(shown);
        }
        record.put("listRows", page.stream().map(DynamicObject::getPkValue).toList());
        record.put("listCells", cells);
        record.put("listData", data);
        SumDataLoadOnFirstSetEvent sum = new SumDataLoadOnFirstSetEvent(this);
        fire("sumDataLoadOnFirstSet", SumDataLoadOnFirstSetEvent.class, sum);
        if (sum.isSumDataLoadOnFirst()) {
            Map<String, Object> totals = new LinkedHashMap<>();
            for (SummaryResult result : provider.getSummaryResults()) {
                totals.put(result.getFieldKey(), result.getValue());
            }
            record.put("listSummary", totals);
        }
        if (providerArgs.getListDataProvider() != null) {
            record.put("selectAllOnlyPK", provider.onlyPKForSelectAll());
        }
    }

    public void confirm(String callBackId, MessageBoxResult result) {
        fire("confirmCallBack", MessageBoxClosedEvent.class, new MessageBoxClosedEvent(this, callBackId, result));
    }

    public void select(List<Object> pks) {
        selected.clear();
        // primary keys are Long, as the platform hands them to plugins
        pks.forEach(pk -> selected.add(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk));
    }

    public List<Object> selectedPks() {
        return selected;
    }

    /** The list's selected rows, in the order selected. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selected) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /** The focused row: the one of the list control (clicked on, else the first selected). */
    public Object getFocusRowPkId() {
        Object control = getControl("billlistap");
        return control instanceof BillList ? ((BillList) control).getFocusRowPkId()
            : selected.isEmpty() ? null : selected.get(0);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object pk = getFocusRowPkId();
        return pk == null ? null : new ListSelectedRow(pk);
    }

    public boolean isList() {
        return list;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object returnedData() {
        return returnData;
    }

    // ---- IFormView ----

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return entityId;
    }

    public String getBillFormId() {
        return entityId;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public String getBigObject(String key) {
                return cache.get(key);
            }

            public void putBigObject(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    /** The control of a key, made once: of the class the form metadata names, or one a plugin hands in through onGetControl. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control made = controls.get(key);
        if (made != null) {
            return (T) made;
        }
        String type = controlType(parameter.getFormId(), key);
        if (type == null && list) {
            // a list opened on the common list form takes the controls its entity's entry names
            type = controlType(entityId, key);
        }
        try {
            made = type == null ? new Control() : (Control) Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        made.setKey(key);
        made.setView(this);
        controls.put(key, made);
        OnGetControlArgs args = new OnGetControlArgs(this, key, made);
        fire("onGetControl", OnGetControlArgs.class, args);
        controls.put(key, args.getControl());
        return (T) args.getControl();
    }

    /** The root container: the controls made so far. */
    public Container getRootControl() {
        Container root = new Container();
        root.setKey(parameter.getFormId());
        root.getItems().addAll(controls.values());
        return root;
    }

    private static String controlType(String formId, String key) {
        return Meta.form(formId).getJSONObject("controls") == null ? null : Meta.form(formId).getJSONObject("controls").getString(key);
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getMainView() {
        HostView main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            recordMap("visible").put(key, visible);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            recordMap("enable").put(key + "#" + row, enable);
        }
    }

    public void setStatus(OperationStatus status) {
        record.put("status", status.name());
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            recordMap("enable").put(key, enable);
        }
    }

    public void updateView(String key, int row) {
        recordList("updatedControls").add(key + "#" + row);
    }

    public <T> T getService(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }

    // ---- IClientViewProxy ----

    public void addAction(String action, Object param) {
        recordList("actions").add(Map.of(action, param));
    }

    public EntryState getEntryState(String entryKey) {
        return new EntryState(entrySelections.getOrDefault(entryKey, new int[0]));
    }

    public void showForm(FormShowParameter showParameter) {
        HostView opened = Host.open(showParameter, this);
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("formId", showParameter.getFormId());
        shown.put("pageId", opened.getPageId());
        shown.put("customParams", showParameter.getCustomParams());
        recordList("formsShown").add(shown);
    }

    public void showErrorNotification(String message) {
        recordList("notifications").add("error: " + message);
    }

    public void showTipNotification(String message) {
        recordList("notifications").add("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        recordList("notifications").add("success: " + message);
    }

    public void showMessage(String message) {
        recordList("messages").add(message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        Map<String, Object> confirm = new LinkedHashMap<>();
        confirm.put("message", message);
        confirm.put("detail", detail);
        confirm.put("callBackId", listener == null ? null : listener.getCallBackId());
        recordList("confirms").add(confirm);
    }

    public void showOperationResult(OperationResult result) {
        // a failed result without a message of its own shows its rows' errors
        String message = result.isSuccess() || result.getMessage() != null ? result.getMessage()
            : result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(" "));
        recordList("operationResults").add((result.isSuccess() ? "success: " : "error: ") + message);
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        JSONObject meta = operationMeta(operateKey);
        if (meta.getString("name") != null) {
            operate.setOperateName(meta.getString("name"));
        }
        if (list) {
            operate.setListSelectedData(getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire("beforeDoOperation", BeforeDoOperationEventArgs.class, before);
        OperationResult result = new OperationResult();
        Map<String, Object> done = new LinkedHashMap<>();
        done.put("key", operateKey);
        if (!operate.getOption().getVariables().isEmpty()) {
            done.put("option", operate.getOption().getVariables());
        }
        recordList("operations").add(done);
        if (before.isCancel()) {
            done.put("cancelled", true);
            result.setSuccess(false);
            return result;
        }
        standardEffect(operate, result);
        if (result.isSuccess() && meta.getString("name") != null) {
            // the operation service's message for a successful operation: its name and 成功
            result.setMessage(meta.getString("name") + "成功");
        }
        releaseMutex(operate.getOption());
        fire("afterDoOperation", AfterDoOperationEventArgs.class, new AfterDoOperationEventArgs(operate, result));
        if (list && !operate.isCancelRefresh()) {
            refresh();
        }
        return result;
    }

    /** The platform's own effect of its standard operation keys on the store; other keys have none. */
    private void standardEffect(FormOperate operate, OperationResult result) {
        String operateKey = operate.getOperateKey();
        List<Object> targets = new ArrayList<>();
        if (list) {
            operate.getListSelectedData().forEach(row -> targets.add(row.getPrimaryKeyValue()));
        } else {
            targets.add(model.getDataEntity().getPkValue());
        }
        result.setBillCount(targets.size());
        JSONObject set = operationMeta(operateKey).getString("setFromOption") == null ? operationMeta(operateKey).getJSONObject("set")
            : JSON.parseObject(operate.getOption().getVariableValue(operationMeta(operateKey).getString("setFromOption")));
        JSONObject require = operationMeta(operateKey).getJSONObject("require");
        if (require != null) {
            // the operation's validation: a row whose fields differ from "require" fails with "requireMessage" ({0}: its number)
            for (Object pk : new ArrayList<>(targets)) {
                DynamicObject row = Store.find(entityId, pk);
                if (row != null && !require.entrySet().stream().allMatch(e -> String.valueOf(e.getValue()).equals(row.getString(e.getKey())))) {
                    targets.remove(pk);
                    result.setSuccess(false);
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk, java.text.MessageFormat.format(
                        operationMeta(operateKey).getString("requireMessage"), row.getString("number"))));
                }
            }
        }
        String status = Map.of("submit", "B", "unsubmit", "A", "audit", "C", "unaudit", "A").get(operateKey);
        switch (operateKey) {
            case "save":
                Store.save(model.getDataEntity());
                result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
                model.setDataChanged(false);
                break;
            case "delete":
                for (Object pk : targets) {
                    Store.delete(entityId, new QFilter("id", "=", pk));
                    result.getSuccessPkIds().add(pk);
                }
                break;
            case "refresh":
                refresh();
                break;
            case "edit":
                parameter.setStatus(OperationStatus.EDIT);
                break;
            case "newentry": {
                // a new row of the form's entry ("entry" of the form metadata, else entryentity) gets the focus
                String entry = Meta.form(parameter.getFormId()).getString("entry") == null ? "entryentity"
                    : Meta.form(parameter.getFormId()).getString("entry");
                selectRows(entry, new int[]{model.createNewEntryRow(entry)});
                break;
            }
            case "deleteentry": {
                String entry = Meta.form(parameter.getFormId()).getString("entry") == null ? "entryentity"
                    : Meta.form(parameter.getFormId()).getString("entry");
                model.deleteEntryRows(entry, entrySelections.getOrDefault(entry, new int[0]));
                selectRows(entry, new int[0]);
                break;
            }
            case "close":
                close();
                break;
            default:
                if (operationMeta(operateKey).getBooleanValue("delete")) {
                    // an operation whose metadata says it deletes its rows (its operation service)
                    for (Object pk : targets) {
                        if (Store.delete(entityId, new QFilter("id", "=", pk)) > 0) {
                            result.getSuccessPkIds().add(pk);
                        }
                    }
                } else if (set != null) {
                    // an operation whose metadata names the field values it sets, or the option holding them as JSON (its
                    // operation service); with "deleteDrafts" and the entity's audit setting it deletes draft rows instead
                    boolean deleteDrafts = operationMeta(operateKey).getBooleanValue("deleteDrafts") && HRBaseDataConfigUtil.getAudit(entityId);
                    for (Object pk : targets) {
                        DynamicObject row = Store.find(entityId, pk);
                        if (row == null) {
                            continue;
                        }
                        if (deleteDrafts && "A".equals(row.getString("status"))) {
                            Store.delete(entityId, new QFilter("id", "=", pk));
                        } else {
                            JSONObject values = new JSONObject(set);
                            values.put("id", pk);
                            row.values().putAll(Store.toObject(entityId, values).values());
                            Store.save(row);
                        }
                        result.getSuccessPkIds().add(pk);
                    }
                } else if (status != null) {
                    for (Object pk : targets) {
                        DynamicObject row = Store.find(entityId, pk);
                        if (row != null) {
                            row.set("status", status);
                            Store.save(row);
                            result.getSuccessPkIds().add(pk);
                        }
                    }
                } else if (!operationMeta(operateKey).isEmpty()) {
                    // an operation of the metadata with no effect of its own succeeds for each row it was given
                    targets.stream().filter(pk -> Store.find(entityId, pk) != null).forEach(result.getSuccessPkIds()::add);
                }
        }
    }

    /** The operation service's release of the locks that the options name (NeedReleaseMutex, MutexEntityNumber, MutexEntityPKIds). */
    private void releaseMutex(OperateOption option) {
        if ("true".equals(option.getVariableValue("NeedReleaseMutex")) && option.getVariableValue("MutexEntityPKIds") != null) {
            List<Object> pks = new ArrayList<>();
            for (Object pk : (List<?>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("MutexEntityPKIds"))) {
                pks.add(String.valueOf(pk));
            }
            Store.delete("host_mutexlock", new QFilter("entity", "=", option.getVariableValue("MutexEntityNumber")),
                new QFilter("pk", "in", pks));
        }
    }

    /** The metadata of an operation of this view's entity: its name and the field values it sets. */
    private JSONObject operationMeta(String operateKey) {
        JSONObject operations = Meta.form(entityId).getJSONObject("operations");
        JSONObject meta = operations == null ? null : operations.getJSONObject(operateKey);
        return meta == null ? new JSONObject() : meta;
    }

    public void refresh() {
        record.merge("refreshed", 1, (a, b) -> (Integer) a + (Integer) b);
        DynamicObject stored = list ? null : Store.find(entityId, model.getDataEntity().getPkValue());
        if (stored != null) {
            model.reset(Host.copy(stored));
        } else if (!list) {
            // a form without stored data builds it again, as when it opened
            model.reset(new DynamicObject(entityId));
            model.beginInit();
            fire("afterCreateNewData", EventObject.class, new EventObject(this));
            model.endInit();
            model.setDataChanged(false);
            fire("beforeBindData", EventObject.class, new EventObject(this));
            fire("afterBindData", EventObject.class, new EventObject(this));
        }
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
        record.put("returnedData", data);
    }

    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire("beforeClosed", BeforeClosedEvent.class, before);
        if (before.isCancel()) {
            return;
        }
        closed = true;
        record.put("closed", true);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            for (AbstractFormPlugin plugin : new ArrayList<>(parent.plugins)) {
                if (plugin == callBack.getPlugin() || plugin.getClass().getName().equals(callBack.getPlugin())) {
                    plugin.closedCallBack(event);
                }
            }
        }
    }

    public void setBillStatus(kd.bos.bill.BillOperationStatus status) {
        record.put("billStatus", String.valueOf(status));
    }

    public void updateView() {
        record.merge("updateView", 1, (a, b) -> (Integer) a + (Integer) b);
    }

    public void updateView(String key) {
        recordList("updatedControls").add(key);
    }

    public void sendFormAction(IFormView view) {
    }

    public void download(String url) {
        recordList("downloads").add(url);
    }

    public void cacheFormShowParameter() {
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        recordMap("controlMetadata").put(key, metadata);
    }
}
