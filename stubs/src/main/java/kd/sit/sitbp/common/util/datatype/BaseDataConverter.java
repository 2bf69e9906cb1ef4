// Stand-in for the maker's SIT library: converts values between basic data types.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;

public class BaseDataConverter {
    /** Converts a number or text to the target type (Long, Integer, BigDecimal, String); null stays null. */
    public static Object convert(Object value, Class<?> target) {
        if (value == null || target.isInstance(value)) {
            return value;
        }
        if (target == String.class) {
            return String.valueOf(value);
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        if (target == Long.class) {
            return number.longValue();
        }
        if (target == Integer.class) {
            return number.intValue();
        }
        if (target == BigDecimal.class) {
            return number;
        }
        throw new IllegalArgumentException("cannot convert " + value + " to " + target.getName());
    }
}
