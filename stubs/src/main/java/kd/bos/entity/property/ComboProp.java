// Stand-in of the platform's ComboProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
