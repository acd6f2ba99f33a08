// Stand-in of the platform's TextProp: a field type of the entity metadata.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    /** The longest text the field takes (metadata "maxlen"). */
    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    private boolean dbIgnore;

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
