// The host runner: does the host's part for one scenario file (user, store rows, form to open, events) and prints what each view recorded.
package host;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;

public final class HostRunner {
    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        // stdout holds the JSON alone: what the libraries print while the scenario runs (POI's logging API) goes to stderr
        PrintStream out = System.out;
        System.setOut(System.err);
        out.println(output(scenario));
    }

    /** Runs a scenario and returns its report as JSON text (keys of number-keyed maps as strings). */
    public static String output(JSONObject scenario) {
        return JSON.toJSONString(run(scenario), SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNonStringKeyAsString);
    }

    /** Runs a scenario and returns the views' records and the changed store rows. */
    public static Map<String, Object> run(JSONObject scenario) {
        Host.reset();
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        if (scenario.containsKey("store")) {
            Store.load(scenario.getJSONObject("store"));
        }
        HostView main = open(scenario.getJSONObject("open"));
        for (Object item : scenario.getJSONArray("events")) {
            JSONArray event = (JSONArray) item;
            HostView target = main;
            if (event.getString(0).startsWith("@")) {
                target = latest(event.getString(0).substring(1));
                event = new JSONArray(event.subList(1, event.size()));
            }
            fire(target, event);
        }
        return report();
    }

    public static HostView open(JSONObject open) {
        FormShowParameter parameter;
        if (open.getBooleanValue("list")) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(open.getString("formId"));
            if (open.containsKey("billFormId")) {
                // a list page of its own (formId) showing the entity billFormId
                list.setFormId(open.getString("formId"));
                list.setBillFormId(open.getString("billFormId"));
            }
            parameter = list;
        } else {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(open.getString("formId"));
            bill.setPkId(open.get("pkId"));
            parameter = bill;
        }
        parameter.setParentFormId(open.getString("parentFormId"));
        openedAs(parameter, open);
        if (open.containsKey("customParams")) {
            // whole numbers are ids: the platform hands them to plugins as Long
            open.getJSONObject("customParams").forEach((k, v) -> parameter.getCustomParams().put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        }
        return Host.open(parameter, null);
    }

    /** The way the user opens the form: under an app (appId), a list as a lookup (lookUp) or exporting all when nothing is selected (exportAll). */
    private static void openedAs(FormShowParameter parameter, JSONObject open) {
        parameter.setAppId(open.getString("appId"));
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).setLookUp(open.getBooleanValue("lookUp"));
            if (open.containsKey("exportAll")) {
                ListUserOption option = new ListUserOption();
                option.setDefaultExportListAll(open.getBooleanValue("exportAll"));
                ((ListShowParameter) parameter).setListUserOption(option);
            }
        }
    }

    /** The most recently opened view of a form id that is still open. */
    public static HostView latest(String formId) {
        HostView found = null;
        for (HostView view : HostView.PAGES.values()) {
            FormShowParameter shown = view.getFormShowParameter();
            if (!view.isClosed() && (formId.equals(shown.getFormId()) || formId.equals(view.getEntityId())
                || shown instanceof ListShowParameter && formId.equals(((ListShowParameter) shown).getBillFormId()))) {
                found = view;
            }
        }
        return found;
    }

    public static void fire(HostView view, JSONArray event) {
        String kind = event.getString(0);
        switch (kind) {
            case "click":
                view.click(event.getString(1));
                break;
            case "propertyChanged":
                // a yyyy-MM-dd text is a date, as in the store's rows
                Object newValue = event.get(2) instanceof String && event.getString(2).matches("\\d{4}-\\d{2}-\\d{2}") ? Store.parseDate(event.getString(2)) : event.get(2);
                view.getModel().setValue(event.getString(1), newValue, event.size() > 3 ? event.getIntValue(3) : -1);
                break;
            case "operation": {
                // ["operation", key(, {variable: value})]: the operation, with its options' variables if given
                OperateOption option = OperateOption.create();
                if (event.size() > 2) {
                    event.getJSONObject(2).forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
                }
                view.invokeOperation(event.getString(1), option);
                break;
            }
            case "confirm":
                view.confirm(event.getString(1), MessageBoxResult.valueOf(event.getString(2)));
                break;
            case "select":
                // whole numbers are ids, handed to plugins as Long like stored ids
                view.select(event.getJSONArray(1).stream().map(v -> v instanceof Integer ? (Object) Long.valueOf((Integer) v) : v).toList());
                break;
            case "loadList":
                view.loadList();
                break;
            case "close":
                view.close();
                break;
            case "selectAll":
                // ["selectAll"]: every row of the list is selected and the list loads them as a select-all query
                view.select(new ArrayList<>(view.listRows().stream().map(DynamicObject::getPkValue).toList()));
                view.loadList(true);
                break;
            case "itemClick":
                // ["itemClick", itemKey]: a toolbar item clicked
                view.itemClick(event.getString(1));
                break;
            case "selectRows":
                // ["selectRows", entryKey, [rowIndex, ...]]: rows of an entry grid selected in the client
                view.selectRows(event.getString(1), event.getJSONArray(2).stream().mapToInt(o -> ((Number) o).intValue()).toArray());
                break;
            case "returnSelection":
                // ["returnSelection"]: a lookup list's OK, returning its selected rows to the opener
                view.returnSelection();
                break;
            case "show": {
                // ["show", {formId, list, pkId, customParams}]: the form opens as a child of the view (whole numbers in customParams are Long ids)
                JSONObject open = event.getJSONObject(1);
                FormShowParameter shown = open.getBooleanValue("list") ? new ListShowParameter() : new BillShowParameter();
                if (shown instanceof ListShowParameter) {
                    ((ListShowParameter) shown).setBillFormId(open.getString("formId"));
                } else {
                    shown.setFormId(open.getString("formId"));
                    ((BillShowParameter) shown).setPkId(open.get("pkId"));
                }
                if (open.containsKey("customParams")) {
                    open.getJSONObject("customParams").forEach((k, v) -> shown.setCustomParam(k, v instanceof Integer ? (Object) Long.valueOf((Integer) v) : v));
                }
                openedAs(shown, open);
                view.showForm(shown);
                break;
            }
            case "bgtasks":
                // ["bgtasks", seconds]: waits (at most the seconds) until the background tasks started so far have ended
                try {
                    kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.awaitTasks(event.getLongValue(1));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "import":
                // ["import", templateId, [row, ...]]: an import through the template's import plugins; the report is recorded
                ((JSONArray) view.record.computeIfAbsent("imports", k -> new JSONArray()))
                    .add(kd.hr.impt.core.ImportDriver.run(event.getString(1), event.getJSONArray(2).toJavaList(JSONObject.class)));
                break;
            case "f7ViewDetail":
                // ["f7ViewDetail", field, pkId]: the detail of a basedata field's value asked for
                ((kd.bos.form.field.BasedataEdit) view.getControl(event.getString(1))).viewDetail(event.get(2));
                break;
            case "billListSelect":
                // ["billListSelect", listKey, [pk, ...]]: rows selected in a list inside a form
                ((kd.bos.list.BillList) view.getControl(event.getString(1))).select(event.getJSONArray(2).stream()
                    .map(pk -> pk instanceof Integer ? (Object) ((Integer) pk).longValue() : pk).toList());
                break;
            case "showForm": {
                // ["showForm", formId, {customParams}]: the view opens a form whose opener is not in the repo
                FormShowParameter shown = new FormShowParameter();
                shown.setFormId(event.getString(1));
                if (event.size() > 2) {
                    shown.getCustomParams().putAll(event.getJSONObject(2));
                }
                view.showForm(shown);
                break;
            }
            case "awaitTasks":
                // ["awaitTasks"]: waits until the work handed to the thread pools is done
                kd.sit.sitbp.business.threadpool.SITThreadPoolFactory.getSocialCalThreadPool().awaitAll();
                break;
            case "f7":
                // ["f7", field]: the lookup of a basedata field opens; the rows it would list (or "cancelled") are recorded under f7Rows
                view.f7(event.getString(1));
                break;
            case "bgtaskClick": {
                // ["bgtaskClick", taskType]: the floating card of the latest background task of the type is clicked; the
                // type's click plugin (forms.json "click") handles it with the main view of the addressed view; a "click"
                // naming a form reopens that form from the task's parent page with the task's params and sch_taskid
                List<DynamicObject> tasks = Store.select(kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper.ENTITY,
                    new kd.bos.orm.query.QFilter("type", "=", event.getString(1)));
                DynamicObject task = tasks.get(tasks.size() - 1);
                String click = Meta.form(event.getString(1)).getString("click");
                if (!Meta.form(click).isEmpty()) {
                    FormShowParameter shown = new FormShowParameter();
                    shown.setFormId(click);
                    shown.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
                    shown.setCustomParams(new kd.bos.schedule.form.JobFormInfo((Map<String, Object>) task.get("params")).getParams());
                    shown.setCustomParam("sch_taskid", task.getString("id"));
                    kd.bos.form.IFormView parent = view.getMainView().getView(task.getString("parentpageid"));
                    (parent == null ? view.getMainView() : parent).showForm(shown);
                    break;
                }
                try {
                    ((kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick) Class.forName(click)
                        .getDeclaredConstructor().newInstance()).click(view.getMainView(), task.getString("id"));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                break;
            }
            case "progress":
                // ["progress", barKey]: one tick of a started progress bar; the percent is recorded under progress
                ((kd.bos.form.control.ProgressBar) view.getControl(event.getString(1))).tick();
                break;
            case "hyperlink":
                // ["hyperlink", field, pk]: a list hyperlink clicked on the row pk
                view.hyperlink(event.getString(1), event.get(2) instanceof Integer ? (Object) Long.valueOf((Integer) event.get(2)) : event.get(2));
                break;
            case "returnData":
                // ["returnData", {...}]: the form hands data back to its opener (the opener gets it when the form closes)
                view.returnDataToParent(event.getJSONObject(1).toJavaObject(Map.class));
                break;
            case "returnParams": {
                // ["returnParams", [key, ...]]: the form hands these custom params of its own back to its opener (a wait page's uuid)
                Map<String, Object> params = new LinkedHashMap<>();
                event.getJSONArray(1).forEach(key -> params.put((String) key, view.getFormShowParameter().getCustomParam((String) key)));
                view.returnDataToParent(params);
                break;
            }
            case "filterList":
                // ["filterList", field, cp, value]: the user filters the list; it loads again
                ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(new QFilter(event.getString(1), event.getString(2), event.get(3)));
                view.loadList();
                break;
            case "filterContainerInit": {
                // ["filterContainerInit", {field: defaultValue, ...}]: the filter panel's quick filters; their defaults after the plugins are recorded
                List<FilterColumn> columns = new ArrayList<>();
                event.getJSONObject(1).forEach((field, value) -> columns.add(new FilterColumn(field, value)));
                view.fire("filterContainerInit", FilterContainerInitArgs.class, new FilterContainerInitArgs(columns));
                Map<String, Object> defaults = new LinkedHashMap<>();
                columns.forEach(c -> defaults.put(c.getFieldName(), c.getDefaultValue()));
                view.record.put("filterDefaults", defaults);
                break;
            }
            case "listRowClick": {
                // ["listRowClick", [pk, ...]]: list rows clicked with these selected; the bill numbers the plugins give them are recorded
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                event.getJSONArray(1).forEach(pk -> rows.add(new ListSelectedRow(pk)));
                view.fire("listRowClick", ListRowClickEvent.class, new ListRowClickEvent(view, rows));
                Map<String, Object> billNos = new LinkedHashMap<>();
                rows.forEach(r -> billNos.put(String.valueOf(r.getPrimaryKeyValue()), r.getBillNo()));
                view.record.put("billNos", billNos);
                break;
            }
            case "f7Select": {
                BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(view, event.getString(1), event.getString(2), new ArrayList<>());
                view.fire("filterContainerBeforeF7Select", BeforeFilterF7SelectEvent.class, f7);
                view.record.put("f7Filters", f7.getQfilters().stream().map(String::valueOf).toList());
                break;
            }
            case "pageRelease":
                // ["pageRelease"]: the page is released (its tab closed)
                view.fire("pageRelease", java.util.EventObject.class, new java.util.EventObject(view));
                break;
            case "columnFilter": {
                SetFilterEvent columnFilter = new SetFilterEvent(view, event.getString(1), new ArrayList<>());
                view.fire("filterColumnSetFilter", SetFilterEvent.class, columnFilter);
                view.record.put("columnFilters", columnFilter.getQFilters().stream().map(String::valueOf).toList());
                break;
            }

            default:
                throw new IllegalArgumentException("unknown event " + kind);
        }
    }

    public static Map<String, Object> report() {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> views = new ArrayList<>();
        for (HostView view : HostView.PAGES.values()) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("pageId", view.getPageId());
            v.put("formId", view.getFormShowParameter().getFormId());
            v.put("entity", view.getEntityId());
            if (!view.isList()) {
                v.put("data", plain(view.getModel().getDataEntity()));
            }
            v.putAll(view.record);
            views.add(v);
        }
        out.put("views", views);
        Map<String, Object> changed = new LinkedHashMap<>();
        for (String entity : Store.changed()) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : Store.rows(entity)) {
                rows.add(plain(row));
            }
            changed.put(entity, rows);
        }
        out.put("storeChanged", changed);
        return out;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) value).values().entrySet()) {
                Object v = e.getValue();
                map.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        return value;
    }
}
