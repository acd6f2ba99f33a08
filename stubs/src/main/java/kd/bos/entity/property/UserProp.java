// Stand-in of the platform's UserProp: a base-data reference field.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
