// Stand-in of the platform's MainOrgProp: a base-data reference field.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {
}
