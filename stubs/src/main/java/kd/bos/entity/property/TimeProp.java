// Stand-in of the platform's TimeProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }
}
