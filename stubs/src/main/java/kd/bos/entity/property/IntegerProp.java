// Stand-in of the platform's IntegerProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }
}
