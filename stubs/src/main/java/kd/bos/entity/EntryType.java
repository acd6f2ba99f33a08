// Stand-in of the platform's EntryType: the row type of an entry; its parent is the owning type.
package kd.bos.entity;

public class EntryType extends EntityType {
    private String parentColumn = "fid";
    private String seqColumn = "fseq";

    public EntryType(String name) {
        super(name);
    }

    public void registerSimpleProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property) {
        registerProperty(property);
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public String getSeqColumn() {
        return seqColumn;
    }

    public void setSeqColumn(String seqColumn) {
        this.seqColumn = seqColumn;
    }
}
