// Stand-in of the platform's UnitProp: a base-data reference field.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
