// Stand-in of the platform's BooleanProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(false);
    }
}
