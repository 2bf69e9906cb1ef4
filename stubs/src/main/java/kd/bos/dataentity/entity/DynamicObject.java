// Stand-in for the host platform's data entity: a map from property name to value, with the entity name and the id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import host.Meta;
import host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(new DynamicObjectType(entityName));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    public void setPkValue(Object id) {
        set("id", id);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            if (ref != null) {
                ref.set(name.substring(dot + 1), value);
                return;
            }
        }
        values.put(name, value);
    }

    /** A dotted name walks through referenced objects; a referenced id is looked up in the store. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            // A name with no dot that this object holds no value for gives null in this stub,
            // unlike the host platform's data entity, which throws when its type defines no
            // property of that name.
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object v = values.get(head);
        if (v != null && !(v instanceof DynamicObject) && rest.equals("id")) {
            return v;
        }
        DynamicObject ref = getDynamicObject(head);
        return ref == null ? null : ref.get(rest);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof String && ((String) v).isEmpty()) {
            return null;
        }
        // an entry row's reference field is named in the refs of the entity that holds the entry; a stored
        // multi-basedata row's value (fbasedataid) is named there under the field the row belongs to
        String entity = Meta.ref(type.getName(), name) == null && type.getOwner() != null ? type.getOwner() : type.getName();
        return "fbasedataid".equals(name) && type.getOwner() != null ? Store.resolve(entity, type.getName(), v) : Store.resolve(entity, name, v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection coll = new DynamicObjectCollection(new DynamicObjectType(name, type.getName()), this);
            values.put(name, coll);
            return coll;
        }
        return (DynamicObjectCollection) v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String) {
            return host.Store.parseDate((String) v);
        }
        return (Date) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
