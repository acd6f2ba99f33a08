// Stand-in of the platform's CreaterProp: a user reference field.
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
}
