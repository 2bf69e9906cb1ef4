// Stand-in for the host platform's value converter (numbers and text to the asked type).
package kd.bos.dataentity.entity;

public class ObjectConverter {
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean ignoreError) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        try {
            String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            if (type == Long.class) {
                return (T) Long.valueOf(text);
            }
            if (type == Integer.class) {
                return (T) Integer.valueOf(text);
            }
            if (type == String.class) {
                return (T) text;
            }
        } catch (NumberFormatException e) {
            if (!ignoreError) {
                throw e;
            }
            return null;
        }
        throw new IllegalArgumentException("cannot convert to " + type);
    }
}
