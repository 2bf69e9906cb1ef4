// Part of the host stand-in: the one in-memory store, entity name to rows, behind every data-access call.
package host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * Rows are kept only in this static in-memory map for as long as the process runs and nothing
     * is written out, unlike the host platform, which reads and saves rows through its database.
     */
    private static final Map<String, List<DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();

    private Store() {
    }

    public static synchronized void clear() {
        ROWS.clear();
        CHANGED.clear();
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static Set<String> changed() {
        return CHANGED;
    }

    /** Loads rows given as JSON: entity name to an array of objects; nested arrays become entry rows. */
    public static void load(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                rows(entity).add(toObject(entity, (JSONObject) row));
            }
        }
    }

    public static DynamicObject toObject(String entity, Map<String, Object> json) {
        return toObject(new DynamicObjectType(entity), json);
    }

    /** Entry rows (at any depth) get the type of their collection, owned by the stored row's entity, as new entry rows do. */
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> json) {
        String entity = type.getName();
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection coll = new DynamicObjectCollection(new DynamicObjectType(e.getKey(),
                    type.getOwner() == null ? entity : type.getOwner()), obj);
                for (Object r : (JSONArray) v) {
                    coll.add(toObject(coll.getDynamicObjectType(), (JSONObject) r));
                }
                v = coll;
            } else if (v instanceof JSONObject) {
                v = toObject(String.valueOf(Meta.ref(entity, e.getKey())), (JSONObject) v);
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                v = parseDate((String) v);
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            }
            obj.set(e.getKey(), v);
        }
        if (obj.get("id") == null) {
            obj.set("id", DB.genLongId(entity));
        }
        return obj;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        for (DynamicObject row : rows(entity)) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
                return row;
            }
        }
        return null;
    }

    /** A referenced value given as an id: the stored row of the referenced entity, or an object holding the id. */
    public static DynamicObject resolve(String entity, String field, Object id) {
        String target = Meta.ref(entity, field);
        DynamicObject row = target == null ? null : find(target, id);
        if (row == null) {
            row = new DynamicObject(target == null ? field : target);
            row.set("id", id);
        }
        return row;
    }

    /** The value at a dotted path; through a collection, the list of the values of its rows. */
    public static Object path(DynamicObject obj, String path) {
        if (obj == null) {
            return null;
        }
        if (obj.containsProperty(path)) {
            return obj.get(path);
        }
        if (path.endsWith("_id")) {
            return path(obj, path.substring(0, path.length() - 3) + ".id");
        }
        int dot = path.indexOf('.');
        if (dot > 0 && obj.get(path.substring(0, dot)) instanceof Collection) {
            String rest = path.substring(dot + 1);
            List<Object> values = new ArrayList<>();
            for (Object row : (Collection<?>) obj.get(path.substring(0, dot))) {
                Object v = row instanceof DynamicObject ? path((DynamicObject) row, rest.startsWith("fbasedataid")
                    && !((DynamicObject) row).containsProperty("fbasedataid") ? rest.replaceFirst("fbasedataid\\.?", "") : rest) : null;
                if (v instanceof Collection) {
                    values.addAll((Collection<?>) v);
                } else {
                    values.add(v);
                }
            }
            return values;
        }
        return obj.get(path);
    }

    /**
     * Filters are checked in memory by running QFilter.testAll on every stored row of the entity,
     * unlike the host platform, which turns them into a database query.
     */
    public static synchronized List<DynamicObject> select(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (QFilter.testAll(row, filters)) {
                result.add(row);
            }
        }
        return result;
    }

    /** Plain rows holding the selected fields (dotted names kept as keys), ordered and cut to top (0: all). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = joinEntries(select(entity, filters), fields, filters);
        sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject plain = new DynamicObject(entity);
            for (String f : fieldList(fields)) {
                String[] alias = f.split("\\s+as\\s+|\\s+");
                Object v = path(row, alias[0]);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                }
                plain.set(alias[alias.length - 1], v);
            }
            result.add(plain);
        }
        return result;
    }

    /** Selecting fields of an entry gives one row per entry row passing the filters: the entry field then holds that row. */
    private static List<DynamicObject> joinEntries(List<DynamicObject> rows, String fields, QFilter[] filters) {
        String entry = fieldList(fields).stream().filter(f -> f.indexOf('.') > 0)
            .map(f -> f.substring(0, f.indexOf('.'))).filter(h -> rows.stream().anyMatch(r -> r.get(h) instanceof Collection))
            .findFirst().orElse(null);
        if (entry == null) {
            return rows;
        }
        List<DynamicObject> joined = new ArrayList<>();
        for (DynamicObject row : rows) {
            for (Object entryRow : row.get(entry) instanceof Collection ? (Collection<?>) row.get(entry) : List.of()) {
                DynamicObject one = new DynamicObject(row.getDataEntityType());
                one.values().putAll(row.values());
                one.set(entry, entryRow);
                if (QFilter.testAll(one, filters)) {
                    joined.add(one);
                }
            }
        }
        return joined;
    }

    public static List<String> fieldList(String fields) {
        List<String> list = new ArrayList<>();
        if (fields != null) {
            for (String f : fields.split(",")) {
                if (!f.trim().isEmpty()) {
                    list.add(f.trim());
                }
            }
        }
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] parts = orderBy.split(",");
        for (int i = parts.length - 1; i >= 0; i--) {
            String[] p = parts[i].trim().split("\\s+");
            boolean desc = p.length > 1 && p[1].equalsIgnoreCase("desc");
            rows.sort((a, b) -> {
                Object x = path(a, p[0]);
                Object y = path(b, p[0]);
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1
                    : x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y)
                    : String.valueOf(x).compareTo(String.valueOf(y));
                return desc ? -c : c;
            });
        }
    }

    /** Inserts or replaces a row by id; the row gets an id when it has none. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", DB.genLongId(entity));
        }
        List<DynamicObject> rows = rows(entity);
        DynamicObject old = find(entity, obj.getPkValue());
        if (old == null) {
            rows.add(obj);
        } else if (old != obj) {
            rows.set(rows.indexOf(old), obj);
        }
        CHANGED.add(entity);
        return obj;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> gone = select(entity, filters);
        rows(entity).removeAll(gone);
        if (!gone.isEmpty()) {
            CHANGED.add(entity);
        }
        return gone.size();
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
