/*
 * Links a target bill entry and its base quantity to the source demand entry and to the
 * reservation record ids that the quantity releases or restores. All ids are kept as strings.
 */
package kd.scmc.sbs.business.reservation.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 预留释放行：目标单据分录（其基本数量释放或还原预留）、来源需求分录及其预留记录ID
 */
public class ReserveSrcRealseRow {

    private String srcBillFomId;

    private String srcBillId;

    private String srcBillEntryId;

    private String targetBillId;

    private String targetEntryId;

    /**
     * Starts at zero, so it can be added to without a null check unless a null is set.
     */
    private BigDecimal targetBaseQty = BigDecimal.ZERO;

    /**
     * Final with no setter; callers add ids, possibly several, to the list that getReserveId
     * returns.
     */
    private final List<String> reserveId = new ArrayList<>();

    public String getSrcBillFomId() {
        return srcBillFomId;
    }

    public void setSrcBillFomId(String srcBillFomId) {
        this.srcBillFomId = srcBillFomId;
    }

    public String getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(String srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillEntryId() {
        return srcBillEntryId;
    }

    public void setSrcBillEntryId(String srcBillEntryId) {
        this.srcBillEntryId = srcBillEntryId;
    }

    public String getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(String targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getTargetEntryId() {
        return targetEntryId;
    }

    public void setTargetEntryId(String targetEntryId) {
        this.targetEntryId = targetEntryId;
    }

    public BigDecimal getTargetBaseQty() {
        return targetBaseQty;
    }

    public void setTargetBaseQty(BigDecimal targetBaseQty) {
        this.targetBaseQty = targetBaseQty;
    }

    public List<String> getReserveId() {
        // Returns the live list, not a copy.
        return reserveId;
    }
}
