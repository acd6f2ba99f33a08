// Stand-in of the platform's TextProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    /** The longest text the field takes (metadata "maxlen"). */
    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
