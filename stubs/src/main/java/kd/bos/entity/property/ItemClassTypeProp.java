// Stand-in of the platform's ItemClassTypeProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {
    public ItemClassTypeProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
