// Stand-in for the host platform's query filter, evaluated in memory on the store's rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import host.Store;

/**
 * A null field counts as differing from any non-null value here, so != and <> keep such rows; in
 * SQL, which the platform turns these filters into, field != value never matches a row whose field
 * is NULL.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** AND binds tighter than OR, as in SQL. */
    public boolean test(DynamicObject row) {
        boolean result = self(row);
        boolean any = false;
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            if ("and".equals(nest[0])) {
                result = result && next;
            } else {
                any = any || result;
                result = next;
            }
        }
        return any || result;
    }

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean self(DynamicObject row) {
        Object actual = property.matches("-?\\d+") ? Long.valueOf(property) : Store.path(row, property);
        if (actual instanceof Collection) {
            Collection<?> values = (Collection<?>) actual;
            if (cp.startsWith("not") || cp.equals("!=") || cp.equals("<>")) {
                for (Object v : values) {
                    if (!compare(v)) {
                        return false;
                    }
                }
                return true;
            }
            for (Object v : values) {
                if (compare(v)) {
                    return true;
                }
            }
            return cp.equals("is null") && values.isEmpty();
        }
        return compare(actual);
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return order(actual, value) <= 0;
            case "like":
                // The value becomes a Java regular expression that must match the whole text, so
                // characters such as '.', '*', '(' or '[' keep their regex meaning; in SQL LIKE
                // they are plain characters.
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return actual != null && String.valueOf(actual).matches(pattern);
            case "is null":
                return actual == null || "".equals(actual) || Long.valueOf(0L).equals(norm(actual));
            case "is not null":
                return !(actual == null || "".equals(actual) || Long.valueOf(0L).equals(norm(actual)));
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            values = Arrays.stream((long[]) value).boxed().toList();
        } else {
            values = List.of(value);
        }
        for (Object v : values) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            BigDecimal d = new BigDecimal(v.toString()).stripTrailingZeros();
            return d.scale() <= 0 ? (Object) d.longValue() : d;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == y;
        }
        return x.equals(y) || x.toString().equals(y.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        Object x = norm(a instanceof String && b instanceof Date ? Store.parseDate((String) a) : a);
        Object y = norm(b);
        // A null sorts below every value, so a row whose field is null passes < and <= and fails >
        // and >=; in SQL a comparison with NULL matches no row.
        if (x == null || y == null) {
            return x == null ? -1 : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        return ((Comparable) x.toString()).compareTo(y.toString());
    }

    /** Parses "field op value" conditions joined by " and "; a value in quotes is text, else a number. */
    public static QFilter of(String expression) {
        QFilter result = null;
        for (String part : expression.split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*").matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException(expression);
            }
            String text = m.group(3);
            Object value = text.startsWith("'") ? text.substring(1, text.length() - 1) : Long.valueOf(text);
            QFilter next = new QFilter(m.group(1), m.group(2), value);
            result = result == null ? next : result.and(next);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
