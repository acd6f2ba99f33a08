// Stand-in of the platform's MuliLangTextProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
