// Stand-in of the platform's ItemClassProp: a base-data reference field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
