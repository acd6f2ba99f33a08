// Stand-in of the platform's BFRowId: a bill row in the link data (entity, bill id, entry id; 0 for the bill).
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final String entityNumber;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entityNumber, Long billId, Long entryId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    /** The id of the bill's main table, as ConvertMetaServiceHelper.loadTableDefine knows it. */
    public Long getMainTableId() {
        return kd.bos.servicehelper.botp.ConvertMetaServiceHelper.tableId(entityNumber);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId && java.util.Objects.equals(entityNumber, ((BFRowId) o).entityNumber)
                && java.util.Objects.equals(billId, ((BFRowId) o).billId) && java.util.Objects.equals(entryId, ((BFRowId) o).entryId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(entityNumber, billId, entryId);
    }
}
