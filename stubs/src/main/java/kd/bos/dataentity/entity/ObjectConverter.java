// Stand-in of the platform's ObjectConverter: converts a value to a Java type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean enableNull) {
        if (value == null) {
            if (enableNull || !(Number.class.isAssignableFrom(type) || type == Boolean.class || type == String.class)) {
                return null;
            }
            return type == String.class ? "" : type == Boolean.class ? Boolean.FALSE : convert(0, type, false);
        }
        if (type == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
        if (type == Long.class || type == long.class) {
            return Values.toLong(value);
        }
        if (type == Integer.class || type == int.class) {
            return Values.toLong(value).intValue();
        }
        if (type == BigDecimal.class) {
            return Values.toBigDecimal(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Values.toBoolean(value);
        }
        if (type == Date.class && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value;
    }
}
