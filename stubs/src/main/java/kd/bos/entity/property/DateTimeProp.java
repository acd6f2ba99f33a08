// Stand-in of the platform's DateTimeProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
        setDefaultValue(null);
    }
}
