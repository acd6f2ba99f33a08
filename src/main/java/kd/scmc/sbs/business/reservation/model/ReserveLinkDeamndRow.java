/*
 * Describes one demand row for a reservation. It holds the demand bill identity in a
 * ReserveOrBillInfo, the organization, date and material, three unit ids, a sequence, the
 * reservation type with reservecust, reveredept and reserveoperate, and the quantity to reserve in
 * base, main and second units.
 */
package kd.scmc.sbs.business.reservation.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;

/**
 * 预留需求行：需求单据分录及其需预留的数量
 */
public class ReserveLinkDeamndRow {

    /**
     * Final and created with the row, so callers fill its fields through getDemandInfo instead of
     * replacing it.
     */
    private final ReserveOrBillInfo demandInfo = new ReserveOrBillInfo();

    private Long demandOrgID;

    private Date demandDate;

    private Long demandMaterialID;

    private Long baseUnitId;

    private Long unitId;

    private Long unit2ndId;

    /**
     * A boxed Long that stays null until it is set.
     */
    private Long demandSeq;

    private String reserveType;

    private Long reservecust;

    private Long reveredept;

    private Long reserveoperate;

    /**
     * The quantities start at zero, not null, so sums and comparisons need no null checks until a
     * setter stores a null.
     */
    private BigDecimal baseDemandQty = BigDecimal.ZERO;

    private BigDecimal demandQty = BigDecimal.ZERO;

    private BigDecimal demand2ndQty = BigDecimal.ZERO;

    public ReserveOrBillInfo getDemandInfo() {
        // Returns the live object, so changes made through it change this row.
        return demandInfo;
    }

    public void setDemandOrgID(Long demandOrgID) {
        this.demandOrgID = demandOrgID;
    }

    public void setDemandDate(Date demandDate) {
        this.demandDate = demandDate;
    }

    public void setDemandMaterialID(Long demandMaterialID) {
        this.demandMaterialID = demandMaterialID;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public void setUnit2ndId(Long unit2ndId) {
        this.unit2ndId = unit2ndId;
    }

    public Long getDemandSeq() {
        return demandSeq;
    }

    public void setDemandSeq(Long demandSeq) {
        this.demandSeq = demandSeq;
    }

    public void setReserveType(String reserveType) {
        this.reserveType = reserveType;
    }

    public void setReservecust(Long reservecust) {
        this.reservecust = reservecust;
    }

    public void setReveredept(Long reveredept) {
        this.reveredept = reveredept;
    }

    public void setReserveoperate(Long reserveoperate) {
        this.reserveoperate = reserveoperate;
    }

    public BigDecimal getBaseDemandQty() {
        return baseDemandQty;
    }

    public void setBaseDemandQty(BigDecimal baseDemandQty) {
        this.baseDemandQty = baseDemandQty;
    }

    public BigDecimal getDemandQty() {
        return demandQty;
    }

    public void setDemandQty(BigDecimal demandQty) {
        this.demandQty = demandQty;
    }

    public BigDecimal getDemand2ndQty() {
        return demand2ndQty;
    }

    public void setDemand2ndQty(BigDecimal demand2ndQty) {
        this.demand2ndQty = demand2ndQty;
    }
}
