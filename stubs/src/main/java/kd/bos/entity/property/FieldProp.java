// Stand-in of the platform's FieldProp: the base of the entity's field types.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Values;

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
            return Values.toBoolean(value);
        }
        if (type == Date.class && value instanceof String) {
            return Values.parseDate((String) value);
        }
        return value;
    }
}
