// Stand-in of the platform's PriceProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    public PriceProp() {
        setPropertyType(java.math.BigDecimal.class);
        setDefaultValue(java.math.BigDecimal.ZERO);
    }
}
