// Stand-in of the platform's OrgProp: a base-data reference field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
