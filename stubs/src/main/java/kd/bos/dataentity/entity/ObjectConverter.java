// Stand-in for the host platform's value converter (numbers and text to the asked type).
package kd.bos.dataentity.entity;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean ignoreError) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        try {
            String text = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            if (type == Long.class) {
                return Long.valueOf(text);
            }
            if (type == Integer.class) {
                return Integer.valueOf(text);
            }
            if (type == String.class) {
                return text;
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
