/*
 * Checks that ReserveSchemeHander, built from reservation scheme 61 and sales order 71, maps each
 * demand entry id of the bill to an ordered list of stock row ids. Each test reloads the same data
 * file in load, so a scheme changed with set before the handler is built affects only that test.
 * The saved path matchInvStock and the unsaved path matchInvStockForNoSave, which gets the bill
 * object itself, are asserted to give the same map. filterRequireBillEntry is read as a data set
 * of the entries that take part.
 */
package kd.scmc.sbs.business.reservation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ReserveSchemeHanderTest {
    private DynamicObject scheme;
    private DynamicObject bill;

    @BeforeEach
    void load() {
        // Resetting before loading drops what earlier tests left in the host, so ids 61 and 71
        // load fresh copies.
        Host.reset();
        Host.load("data/reservation.json");
        scheme = BusinessDataServiceHelper.loadSingle(61L, "sbs_reserve_st");
        bill = BusinessDataServiceHelper.loadSingle(71L, "sm_salorder");
    }

    /**
     * Builds the expected map from alternating arguments: an entry id, then an Object array of
     * stock ids. For example map(72L, new Object[]{82L, 81L}) gives {72=[82, 81]}. List order
     * counts in the equals check, an odd argument count throws at i + 1, and a repeated entry id
     * keeps the later list.
     */
    private static Map<Object, List<Object>> map(Object... entryAndStock) {
        Map<Object, List<Object>> map = new HashMap<>();
        for (int i = 0; i < entryAndStock.length; i += 2) {
            map.put(entryAndStock[i], Arrays.asList((Object[]) entryAndStock[i + 1]));
        }
        return map;
    }

    @Test
    void matchesSavedAndUnsavedBillToStock() {
        // Only the bill id is given here; the unsaved match below gets the loaded bill object
        // instead.
        ReserveSchemeHander hander = new ReserveSchemeHander(scheme, 71L);
        // org 1, master material of the sales material, stock with baseqty > 0, sorted by lot; M2 is not reservable
        Map<Object, List<Object>> expected = map(72L, new Object[]{82L, 81L}, 74L, new Object[]{82L, 81L});
        assertEquals(expected, hander.matchInvStock());
        assertEquals(expected, hander.matchInvStockForNoSave(bill));
        List<Object> entries = new ArrayList<>();
        // try-with-resources closes the DataSet once the entry ids have been read from column
        // billentry.id.
        try (DataSet ds = hander.filterRequireBillEntry()) {
            for (Row row : ds) {
                entries.add(row.get("billentry.id"));
            }
        }
        assertEquals(Arrays.asList(72L, 74L), entries);

        // Changing billno on the in-memory bill alone turns the unsaved match into an empty map.
        bill.set("billno", "X1");
        assertTrue(hander.matchInvStockForNoSave(bill).isEmpty());
    }

    @Test
    void materialReservableInSeveralOrgsMatchesEachStockOnce() {
        // A second inventory-info row makes master material 21 reservable in org 2 as well. The
        // expected map is unchanged, so no stock id is listed twice for an entry.
        Host.load("{\"bd_materialinventoryinfo\": [{\"id\": 35, \"masterid\": 21, \"useorg\": 2, \"isreserve\": true}]}");
        Map<Object, List<Object>> expected = map(72L, new Object[]{82L, 81L}, 74L, new Object[]{82L, 81L});
        assertEquals(expected, new ReserveSchemeHander(scheme, 71L).matchInvStock());
    }

    @Test
    void schemeWithoutMatchRowsMatchesByOrgAlone() {
        // With stockmatch cleared the scheme has no match rows, and the expected lists gain stock
        // 84.
        scheme.set("stockmatch", null);
        ReserveSchemeHander hander = new ReserveSchemeHander(scheme, 71L);
        // every stock row of org 1 with baseqty > 0, of any material
        Map<Object, List<Object>> expected = map(72L, new Object[]{82L, 84L, 81L}, 74L, new Object[]{82L, 84L, 81L});
        assertEquals(expected, hander.matchInvStock());
        assertEquals(expected, hander.matchInvStockForNoSave(bill));
    }

    @Test
    void entryOrgMatchesEachEntryToItsOwnOrg() {
        // Taking the org from each entry's stockorg field gives entry 74 only stock 83, while
        // entry 72 keeps 82 and 81.
        scheme.set("requirestockorgno", "billentry.stockorg");
        ReserveSchemeHander hander = new ReserveSchemeHander(scheme, 71L);
        Map<Object, List<Object>> expected = map(72L, new Object[]{82L, 81L}, 74L, new Object[]{83L});
        assertEquals(expected, hander.matchInvStock());
        assertEquals(expected, hander.matchInvStockForNoSave(bill));
    }
}
