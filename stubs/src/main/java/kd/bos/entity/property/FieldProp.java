// Stand-in of the platform's FieldProp: the base of the entity's field types.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    /** Converts a value to the field's type, as the platform does when a value is set. */
    @Override
    public Object convert(Object value) {
        Class<?> type = getPropertyType();
        if (value == null) {
            return getDefaultValue();
        }
        if (type == String.class) {
            return value instanceof Date ? value : String.valueOf(value);
        }
        if (type == BigDecimal.class) {
            return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value).trim().isEmpty() ? "0" : String.valueOf(value).trim());
        }
        if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
        }
        if (type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
        }
        if (type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            String text = String.valueOf(value).trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (type == Date.class && value instanceof String) {
            return kd.bos.host.Values.parseDate((String) value);
        }
        return value;
    }
}
