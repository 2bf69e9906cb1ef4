// Part of the host stand-in: the data model of an open form; a changed value fires propertyChanged unless initialising.
package host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class HostModel extends AbstractFormDataModel implements IDataModel {
    private final HostView view;
    private DynamicObject data;
    private boolean changed;
    private final java.util.Set<String> changedFields = new java.util.LinkedHashSet<>();
    private int initDepth;

    HostModel(HostView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void reset(DynamicObject data) {
        this.data = data;
        this.changed = false;
        this.changedFields.clear();
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored here, so the one held row comes back whether or not entry rows were
     * asked for, where the platform's model uses the flag to decide whether entry rows are loaded.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    /** A reference field stored as an id is handed out as the referenced row, as the platform's model does. */
    public Object getValue(String key) {
        Object value = data.get(key);
        return value == null || value instanceof DynamicObject || value instanceof java.util.Collection
            || Meta.ref(data.getDataEntityType().getName(), key) == null
            ? value : data.getDynamicObject(key);
    }

    public Object getValue(String key, int row) {
        DynamicObject entry = entryRowOf(key, row);
        return entry == null ? data.get(key) : entry.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject target = row < 0 ? data : entryRowOf(key, row);
        if (target == null) {
            target = data;
        }
        Object old = target.get(key);
        if (value instanceof java.util.Collection && !(value instanceof DynamicObjectCollection)) {
            // a multi-basedata field takes its values as a list of ids
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), target);
            for (Object id : (java.util.Collection<?>) value) {
                Object basedataId = id instanceof Integer ? Long.valueOf((Integer) id) : id;
                DynamicObject basedataRow = rows.addNew();
                basedataRow.set("fbasedataid_id", basedataId);
                basedataRow.set("fbasedataid", Store.resolve(target.getDataEntityType().getOwner() == null
                    ? target.getDataEntityType().getName() : target.getDataEntityType().getOwner(), key, basedataId));
            }
            value = rows;
        }
        value = referenced(target, key, value);
        ChangeData[] changeSet = {new ChangeData(Math.max(row, 0), target, old, value)};
        if (initDepth == 0) {
            view.fire("beforePropertyChanged", PropertyChangedArgs.class, new PropertyChangedArgs(key, changeSet));
        }
        target.set(key, value);
        changed = true;
        changedFields.add(key);
        if (initDepth == 0) {
            target.getDataEntityState().getBizChangedProperties().add(key);
            view.fire("propertyChanged", PropertyChangedArgs.class, new PropertyChangedArgs(key, changeSet));
        }
    }

    /** A reference field set by id holds the stored row, as the platform's model converts it (a date text: the date). */
    private static Object referenced(DynamicObject target, String key, Object value) {
        DynamicObjectType type = target.getDataEntityType();
        String ref = Meta.ref(type.getName(), key);
        if (ref == null && type.getOwner() != null) {
            ref = Meta.ref(type.getOwner(), key);
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Store.parseDate((String) value);
        }
        DynamicObject row = ref == null || value == null || value instanceof DynamicObject ? null : Store.find(ref, value);
        return row == null ? value : row;
    }

    /** The entry row that holds a field: the first entry whose row carries the key, else the first entry. */
    private DynamicObject entryRowOf(String key, int row) {
        if (row < 0) {
            return null;
        }
        for (Object v : data.values().values()) {
            if (v instanceof DynamicObjectCollection && row < ((DynamicObjectCollection) v).size()
                && ((DynamicObjectCollection) v).get(row).containsProperty(key)) {
                return ((DynamicObjectCollection) v).get(row);
            }
        }
        for (Object v : data.values().values()) {
            if (v instanceof DynamicObjectCollection && row < ((DynamicObjectCollection) v).size()) {
                return ((DynamicObjectCollection) v).get(row);
            }
        }
        return null;
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return data.getDynamicObjectCollection(key);
    }

    public DynamicObject getEntryRowEntity(String key, int row) {
        return getEntryEntity(key).get(row);
    }

    public int getEntryRowCount(String key) {
        return getEntryEntity(key).size();
    }

    public int createNewEntryRow(String key) {
        getEntryEntity(key).addNew();
        changed = true;
        return getEntryRowCount(key) - 1;
    }

    public int[] batchCreateNewEntryRow(String key, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(key);
        }
        return rows;
    }

    public void deleteEntryRow(String key, int row) {
        getEntryEntity(key).remove(row);
        changed = true;
    }

    public void deleteEntryRows(String key, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(key, sorted[i]);
        }
    }

    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        changed = true;
    }

    public boolean getDataChanged() {
        return changed;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    /** Marks a field as changed (true) or takes its mark off (false); with no mark left the data counts as unchanged. */
    public void markChanged(String key, boolean mark) {
        if (mark) {
            changedFields.add(key);
            changed = true;
        } else if (changedFields.remove(key) && changedFields.isEmpty()) {
            changed = false;
        }
    }

    /** The fields set since the data was last unchanged, or "" when none. */
    public String getChangeDesc() {
        return String.join(", ", changedFields);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public void updateCache() {
    }
}
