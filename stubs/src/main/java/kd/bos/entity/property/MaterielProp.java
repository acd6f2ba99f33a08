// Stand-in of the platform's MaterielProp: a base-data reference field.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
