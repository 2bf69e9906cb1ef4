// Part of the host stand-in: opens a form or list with the plugins that the form metadata names, and runs its opening events.
package host;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public final class Host {
    private static int pageCounter;

    private Host() {
    }

    /** Forgets every open view and the store's rows. */
    public static void reset() {
        HostView.PAGES.clear();
        Store.clear();
    }

    public static HostView open(FormShowParameter parameter, HostView parent) {
        JSONObject form = Meta.form(parameter.getFormId());
        boolean list = parameter instanceof ListShowParameter || form.containsKey("listOf");
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        String entity = billFormId != null ? Meta.form(billFormId).getString("listOf")
            : form.getString(list ? "listOf" : "entity");
        if (entity == null) {
            entity = billFormId != null ? billFormId : parameter.getFormId();
        }
        // a list opened through a list form of its own (lookup lists) takes that form's list plugins
        String pluginSource = billFormId == null ? parameter.getFormId()
            : form.containsKey("listPlugins") ? parameter.getFormId() : billFormId;
        if (parent != null && parameter.getParentFormId() == null) {
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (++pageCounter));
        }
        if (parent != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parent.getPageId());
        }
        Object pk = pkOf(parameter);
        DynamicObject stored = pk == null ? null : Store.find(entity, pk);
        DynamicObject data = stored == null ? new DynamicObject(entity) : copy(stored);
        HostView view = new HostView(parameter, entity, list, parent, data);
        HostView.PAGES.put(parameter.getPageId(), view);
        for (String className : Meta.strings(pluginSource, list ? "listPlugins" : "plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
        view.fire("initialize", null, null);
        view.fire("registerListener", EventObject.class, new EventObject(view));
        if (!list && stored == null) {
            // a new bill's fields start at their metadata defaults (forms.json "defaults"), as the platform gives them
            JSONObject defaults = Meta.form(entity).getJSONObject("defaults");
            if (defaults != null) {
                defaults.forEach(data::set);
            }
            view.getModel().beginInit();
            view.fire("afterCreateNewData", EventObject.class, new EventObject(view));
            view.getModel().endInit();
            view.getModel().setDataChanged(false);
        }
        DynamicObject source = list || stored != null || parameter.getCustomParam("copyFrom") == null ? null
            : Store.find(entity, parameter.getCustomParam("copyFrom"));
        if (source != null) {
            // custom param copyFrom: the new bill is filled from a stored one (the platform's copy), a change of the data
            copy(source).values().forEach((k, v) -> data.set(k, "id".equals(k) ? data.get(k) : v));
            view.getModel().setDataChanged(true);
        }
        view.fire("beforeBindData", EventObject.class, new EventObject(view));
        view.fire("afterBindData", EventObject.class, new EventObject(view));
        view.showEmbeds();
        return view;
    }

    private static Object pkOf(FormShowParameter parameter) {
        try {
            Method getter = parameter.getClass().getMethod("getPkId");
            return getter.invoke(parameter);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** A copy of a stored row with its entry rows copied, so that a form edits its own data until saved. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        copy.getDataEntityState().setFromDatabase(true);
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
                v = rows;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }
}
