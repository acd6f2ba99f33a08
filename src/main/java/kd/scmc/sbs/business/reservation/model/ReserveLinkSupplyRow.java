/*
 * Describes one stock supply reserved for a demand. It holds the supply bill identity, the
 * organization, reservePcType, three unit ids, and the lot, warehouse, location, auxiliary
 * property and date that place the stock, plus the reserved quantity in base, main and second
 * units.
 */
package kd.scmc.sbs.business.reservation.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;

/**
 * 预留供应行：为需求预留的库存（余额表行）及预留数量
 */
public class ReserveLinkSupplyRow {

    /**
     * Final and created with the row, so callers fill it through getSupplyBillInfo instead of
     * replacing it.
     */
    private final ReserveOrBillInfo supplyBillInfo = new ReserveOrBillInfo();

    private Long supplyOrgID;

    private String reservePcType;

    private Long baseSupplyUnitID;

    private Long supplyUnitID;

    private Long supplyUnit2ndID;

    /**
     * The lot number is kept as text, while the warehouse, location and auxiliary property are
     * kept as ids.
     */
    private String supplyLotNumber;

    private Long supplyStockID;

    private Long supplyStockLocID;

    private Long supplyAuxpropID;

    private Date supplyDate;

    /**
     * The quantities start at zero, not null, so totals over supply rows need no null checks
     * unless a setter stores a null.
     */
    private BigDecimal baseSupplyQty = BigDecimal.ZERO;

    private BigDecimal supplyQty = BigDecimal.ZERO;

    private BigDecimal supply2ndQty = BigDecimal.ZERO;

    public ReserveOrBillInfo getSupplyBillInfo() {
        // Returns the live object held by this row.
        return supplyBillInfo;
    }

    public void setSupplyOrgID(Long supplyOrgID) {
        this.supplyOrgID = supplyOrgID;
    }

    /**
     * reservePcType is one of the few fields with a getter as well as a setter.
     */
    public String getReservePcType() {
        return reservePcType;
    }

    public void setReservePcType(String reservePcType) {
        this.reservePcType = reservePcType;
    }

    public void setBaseSupplyUnitID(Long baseSupplyUnitID) {
        this.baseSupplyUnitID = baseSupplyUnitID;
    }

    public void setSupplyUnitID(Long supplyUnitID) {
        this.supplyUnitID = supplyUnitID;
    }

    public void setSupplyUnit2ndID(Long supplyUnit2ndID) {
        this.supplyUnit2ndID = supplyUnit2ndID;
    }

    public void setSupplyLotNumber(String supplyLotNumber) {
        this.supplyLotNumber = supplyLotNumber;
    }

    public void setSupplyStockID(Long supplyStockID) {
        this.supplyStockID = supplyStockID;
    }

    public void setSupplyStockLocID(Long supplyStockLocID) {
        this.supplyStockLocID = supplyStockLocID;
    }

    public void setSupplyAuxpropID(Long supplyAuxpropID) {
        this.supplyAuxpropID = supplyAuxpropID;
    }

    public void setSupplyDate(Date supplyDate) {
        this.supplyDate = supplyDate;
    }

    public BigDecimal getBaseSupplyQty() {
        // Paired with the getters for the main and second quantities, so all three units can be
        // read back.
        return baseSupplyQty;
    }

    public void setBaseSupplyQty(BigDecimal baseSupplyQty) {
        this.baseSupplyQty = baseSupplyQty;
    }

    public BigDecimal getSupplyQty() {
        return supplyQty;
    }

    public void setSupplyQty(BigDecimal supplyQty) {
        this.supplyQty = supplyQty;
    }

    public BigDecimal getSupply2ndQty() {
        return supply2ndQty;
    }

    public void setSupply2ndQty(BigDecimal supply2ndQty) {
        this.supply2ndQty = supply2ndQty;
    }
}
