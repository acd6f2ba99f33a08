// Stand-in of the platform's TextAreaProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class TextAreaProp extends TextProp {
    public TextAreaProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
