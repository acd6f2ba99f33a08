/*
 * Immutable value carrying one operation's changes to a serial number file's four counters; the
 * constructor sets all four and the getters only read them.
 */
package kd.scmc.sbs.common.model.sn;

/**
 * 序列号库存计数：一个操作对序列号档案四个计数器的增量（库存增加、库存减少、调拨增加、调拨减少）
 */
public class InvCounterEntity {
    private final int invIncrease;
    private final int invSubstract;
    private final int transInvIncrease;
    private final int transInvSubstract;

    /**
     * Arguments go in the same order as the getters: stock increase, stock decrease, transfer-in
     * increase, transfer decrease.
     */
    public InvCounterEntity(int invIncrease, int invSubstract, int transInvIncrease, int transInvSubstract) {
        this.invIncrease = invIncrease;
        this.invSubstract = invSubstract;
        this.transInvIncrease = transInvIncrease;
        this.transInvSubstract = transInvSubstract;
    }

    public int getInvIncrease() {
        return invIncrease;
    }

    public int getInvSubstract() {
        return invSubstract;
    }

    public int getTransInvIncrease() {
        return transInvIncrease;
    }

    public int getTransInvSubstract() {
        return transInvSubstract;
    }
}
