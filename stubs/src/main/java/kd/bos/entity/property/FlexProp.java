// Stand-in of the platform's FlexProp: a base-data reference field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
