// Stand-in of the platform's ModifierProp: a user reference field.
package kd.bos.entity.property;

public class ModifierProp extends UserProp {
}
