/*
 * Pairs the one bill reservation type with its stored number, returned by getNumber.
 */
package kd.scmc.sbs.common.consts;

/**
 * 预留类型：单据预留（需求单本身的预留）
 */
public enum ReserveType {
    BILLRESERVE("1");

    private final String number;

    ReserveType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
