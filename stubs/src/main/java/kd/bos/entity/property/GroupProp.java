// Stand-in of the platform's GroupProp: a base-data reference field.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
