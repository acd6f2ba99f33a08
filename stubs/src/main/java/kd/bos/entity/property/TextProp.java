// Stand-in of the platform's TextProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
