/*
 * Holds the locked quantities of one stock balance row in base, main and second units, together
 * with the units they are in. The quantities are fixed when the object is built. The unit
 * references are set afterwards and stay null until then.
 */
package kd.scmc.sbs.business.reservation.model;

import java.math.BigDecimal;

/**
 * 一行库存余额的锁定（已占用）数量及其单位
 */
public class BalReserveQtyArgs {

    private final BigDecimal baseQty;

    private final BigDecimal qty;

    private final BigDecimal qty2nd;

    private Object baseQtyUnit;

    private Object qtyUnit;

    private Object qty2ndUnit;

    /**
     * The values are stored as given, without null checks.
     */
    public BalReserveQtyArgs(BigDecimal baseQty, BigDecimal qty, BigDecimal qty2nd) {
        this.baseQty = baseQty;
        this.qty = qty;
        this.qty2nd = qty2nd;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public Object getBaseQtyUnit() {
        return baseQtyUnit;
    }

    public void setBaseQtyUnit(Object baseQtyUnit) {
        this.baseQtyUnit = baseQtyUnit;
    }

    public Object getQtyUnit() {
        return qtyUnit;
    }

    public void setQtyUnit(Object qtyUnit) {
        this.qtyUnit = qtyUnit;
    }

    public Object getQty2ndUnit() {
        return qty2ndUnit;
    }

    public void setQty2ndUnit(Object qty2ndUnit) {
        this.qty2ndUnit = qty2ndUnit;
    }
}
