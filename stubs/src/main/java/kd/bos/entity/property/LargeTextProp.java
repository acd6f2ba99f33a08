// Stand-in of the platform's LargeTextProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    public LargeTextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
