// Stand-in for the host platform's value converter: a value to a number or text type.
package kd.bos.dataentity.entity;

public class ObjectConverter {
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean nullAsDefault) {
        if (value == null) {
            return nullAsDefault && type == Long.class ? (T) Long.valueOf(0L) : null;
        }
        if (type == Long.class) {
            return (T) Long.valueOf(String.valueOf(value));
        }
        if (type == String.class) {
            return (T) String.valueOf(value);
        }
        return type.cast(value);
    }
}
