// Stand-in of the platform's QtyProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    public QtyProp() {
        setPropertyType(java.math.BigDecimal.class);
        setDefaultValue(java.math.BigDecimal.ZERO);
    }
}
