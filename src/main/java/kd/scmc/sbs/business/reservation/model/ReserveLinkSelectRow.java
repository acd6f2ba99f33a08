/*
 * Pairs one demand row with the supply rows reserved for it. Both are created with the object and
 * have no setters, so they are filled in place.
 */
package kd.scmc.sbs.business.reservation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 预留建立行：一个需求行及为其预留的供应行
 */
public class ReserveLinkSelectRow {

    private final ReserveLinkDeamndRow demand = new ReserveLinkDeamndRow();

    private final List<ReserveLinkSupplyRow> supplyRows = new ArrayList<>();

    public ReserveLinkDeamndRow getDemand() {
        return demand;
    }

    public List<ReserveLinkSupplyRow> getSupplyRows() {
        return supplyRows;
    }
}
