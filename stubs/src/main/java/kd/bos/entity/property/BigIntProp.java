// Stand-in of the platform's BigIntProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
    public BigIntProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
