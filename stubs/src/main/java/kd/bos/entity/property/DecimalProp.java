// Stand-in of the platform's DecimalProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
        setDefaultValue(java.math.BigDecimal.ZERO);
    }

    /** Digits after the decimal point; the database keeps ten. */
    public int getScale() {
        return 10;
    }
}
