/*
 * Tests ReserveHelper against in-memory data from data/reservation.json, reloaded before each test
 * so changes in one test cannot reach another. Sales order 71 holds entry 72 with reservation 91
 * of base quantity 6. The tests cover reservation queries, scheme lookup, release and restore,
 * upstream push paths, unit conversion, availability, and refusing a cancel while manual
 * reservations remain.
 */
package kd.scmc.sbs.business.reservation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ReserveHelperTest {
    /**
     * Form id of the sales order used as the demand bill throughout.
     */
    private static final String SO = "sm_salorder";

    @BeforeEach
    void load() {
        // Reset first so rows added by Host.load in an earlier test are gone.
        Host.reset();
        Host.load("data/reservation.json");
    }

    /**
     * Reads the reservation freshly each time, so it shows the effect of the preceding helper
     * call.
     */
    private static BigDecimal reserved(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "sbs_reservation").getBigDecimal("reservebaseqty");
    }

    private static int releaseRecords() {
        return QueryServiceHelper.query("sbs_reserve_release", "id", null).size();
    }

    /**
     * Same map shape onReserveViewCreating builds for the check: "accId,field" keys, business
     * quantity equal to base, and second unit zero.
     */
    private static Map<String, BigDecimal> need(String accId, int baseQty) {
        Map<String, BigDecimal> need = new HashMap<>();
        need.put(accId + ",reservebaseqty", new BigDecimal(baseQty));
        need.put(accId + ",reserveqty", new BigDecimal(baseQty));
        need.put(accId + ",reserveunit2ndqty", BigDecimal.ZERO);
        return need;
    }

    @Test
    void queriesAndServices() {
        // Entry 72 maps to reservation 91, while entry 73 has none and is absent from the map.
        assertEquals(Collections.singletonMap(72L, Arrays.asList(91L)), ReserveHelper.getReserveRecords(Arrays.asList(72L, 73L)));
        assertTrue(ReserveHelper.getReserveRecords(Arrays.asList(72L), false).isEmpty());
        // The filters return the ids without reservations: bill 75 and entry 73.
        assertEquals(Collections.singleton(75L), ReserveHelper.filterNoReserveRecordByBillIds(Arrays.asList(71L, 75L)));
        assertEquals(Collections.singleton(73L), ReserveHelper.filterNoReserveRecordByEntryIds(Arrays.asList(72L, 73L)));
        assertEquals(0, new BigDecimal(6).compareTo(ReserveHelper.getReservedQtyByEntryId(new Object[]{72L, 73L}).get(72L)));

        assertEquals(Long.valueOf(61L), ReserveHelper.getAutoScheme(1L, SO));
        assertEquals(62L, ReserveHelper.getUnAutoScheme(1L, SO).get(0).getLong("id"));
        assertEquals(null, ReserveHelper.getAutoScheme(2L, SO));

        // Release zeroes reservation 91's base quantity and writes one release record. Restoring
        // gives back 6 and deletes the record.
        ReserveHelper.doReleaseReserve(SO, new Long[]{71L}, "close");
        assertEquals(0, reserved(91L).signum());
        assertEquals(1, releaseRecords());
        ReserveHelper.unDoReleaseReserve("close", new Long[]{71L});
        assertEquals(0, new BigDecimal(6).compareTo(reserved(91L)));
        assertEquals(0, releaseRecords());
        // The entry-level variants do the same for entry 72 alone.
        ReserveHelper.doReleaseReserveOneBillByEntryIds(SO, new Long[]{72L}, "close");
        assertEquals(0, reserved(91L).signum());
        ReserveHelper.unReleaseOneBillByEntryIds("close", new Long[]{72L});
        assertEquals(0, new BigDecimal(6).compareTo(reserved(91L)));

        // Entry 72 traces to upstream entry 102, and bill 71 to upstream bill 101; entry 73 has no
        // link yet.
        assertEquals(Collections.singletonMap(72L, Arrays.asList(102L)), ReserveHelper.getBotpUpPath4EntryId(SO, "billentry", new Long[]{72L, 73L}));
        assertEquals(Collections.singletonMap(71L, Arrays.asList(101L)), ReserveHelper.getBotpUpPath4BillIds(SO, "billentry", new Long[]{72L}));
        // Host.load adds to the fixture, so after this link bill 71 has two upstream bills, listed
        // as 101 then 103.
        Host.load("{\"botp_link\": [{\"id\": 98, \"tbillentity\": \"sm_salorder\", \"tbillid\": 71, \"tentryid\": 73,"
                + " \"sbillentity\": \"sm_contract\", \"sbillid\": 103, \"sentryid\": 104}]}");
        assertEquals(Collections.singletonMap(71L, Arrays.asList(101L, 103L)), ReserveHelper.getBotpUpPath4BillIds(SO, "billentry", new Long[]{72L, 73L}));
        // bill 71 comes from contract 101, which has its own reserve record
        assertEquals(Arrays.asList(75L), ReserveHelper.getReserveIds(SO, new ArrayList<>(Arrays.asList(71L, 75L))));

        DynamicObject material = BusinessDataServiceHelper.loadSingle(21L, "bd_material");
        DynamicObject pcs = BusinessDataServiceHelper.loadSingle(11L, "bd_measureunits");
        DynamicObject box = BusinessDataServiceHelper.loadSingle(12L, "bd_measureunits");
        // One box converts to 12 pieces, while pieces to box gives zero.
        assertEquals(0, new BigDecimal(12).compareTo(ReserveHelper.getUnitRateConv(material, box, pcs)));
        assertEquals(0, ReserveHelper.getUnitRateConv(material, pcs, box).signum());
        DynamicObject salInfo = BusinessDataServiceHelper.loadSingle(41L, "bd_materialsalinfo");
        // A sales info record resolves to its master material 21, and the org's inventory material
        // carries conversion direction "A".
        assertEquals(21L, ReserveHelper.getMasterMaterial(salInfo).getPkValue());
        DynamicObject org = BusinessDataServiceHelper.loadSingle(1L, "bos_org");
        assertEquals("A", ReserveHelper.getInvMaterial(org, salInfo).getString("unitconvertdir"));
    }

    @Test
    void availabilityDeductsReservationsAndLocks() {
        // balance 81: 10 on hand, 1 locked, 6 reserved
        assertTrue(ReserveHelper.isAvailableInvaccQty(need("81", 4)));
        // Need 4 passes and need 5 fails, and checkAvailadQtyByAccId turns that failure into a
        // KDBizException with this message.
        assertFalse(ReserveHelper.isAvailableInvaccQty(need("81", 5)));
        KDBizException e = assertThrows(KDBizException.class, () -> ReserveHelper.checkAvailadQtyByAccId(need("81", 5)));
        assertEquals("库存量不足，请重新设置预留数量。", e.getMessage());

        // Available base quantity is 3 for balance 81 (10 less 1 locked less 6 reserved) and 4 for
        // balance 82.
        try (DataSet avb = ReserveHelper.getInvaccAvbQtys(new String[]{"lotnum"}, Arrays.asList(81L, 82L))) {
            Map<Object, BigDecimal> avbBase = new HashMap<>();
            for (Row row : avb) {
                avbBase.put(row.get("id"), row.getBigDecimal("avbbaseqty"));
            }
            assertEquals(0, new BigDecimal(3).compareTo(avbBase.get(81L)));
            assertEquals(0, new BigDecimal(4).compareTo(avbBase.get(82L)));
        }
    }

    @Test
    void undoReleaseKeepsReleaseRecordsWhenStockNoLongerCoversThem() {
        // Releasing frees 6 on balance 81, then a new reservation of 5 leaves only 9 - 5 = 4
        // unlocked and unreserved.
        ReserveHelper.doReleaseReserve(SO, new Long[]{71L}, "close");
        // balance 81 (10 on hand, 1 locked) is then reserved 5 elsewhere, so 6 cannot come back
        Host.load("{\"sbs_reservation\": [{\"id\": 93, \"demandformid\": \"sm_salorder\", \"demandid\": \"75\", \"demandentryid\": \"76\","
                + " \"supplyformid\": \"im_inv_realbalance\", \"supplybillid\": \"81\", \"reservebaseqty\": 5, \"reserveqty\": 5}]}");
        // Restoring would need 6 but only 4 remain, so reservation 91 stays at zero and the
        // release record stays.
        ReserveHelper.unDoReleaseReserve("close", new Long[]{71L});
        assertEquals(0, reserved(91L).signum());
        assertEquals(1, releaseRecords());
    }

    @Test
    void cancelRefusedWhileManualReservationsExist() {
        // Adds manual reservation 92 (reserveprctype "1") of 2 on entry 74 of bill 71, beside
        // reservation 91.
        Host.load("{\"sbs_reservation\": [{\"id\": 92, \"demandformid\": \"sm_salorder\", \"demandid\": \"71\", \"demandentryid\": \"74\","
                + " \"demandnumber\": \"SO1\", \"demandseq\": 3, \"supplyformid\": \"im_inv_realbalance\", \"supplybillid\": \"82\","
                + " \"reservebaseqty\": 2, \"reserveqty\": 2, \"reserveprctype\": \"1\"}]}");
        List<Object> bills = Arrays.asList(71L);
        // Cancelling is refused with a message naming bill number SO1 and row 3, and both
        // reservations of bill 71 remain.
        KDBizException e = assertThrows(KDBizException.class, () -> ReserveHelper.doUnAutoReserve(SO, bills));
        assertTrue(e.getMessage().startsWith("单据编号：SO1，行号：3，存在手工预留记录"), e.getMessage());
        QFilter ofBill = new QFilter("demandid", "=", "71");
        assertEquals(2, QueryServiceHelper.query("sbs_reservation", "id", ofBill.toArray()).size());

        // a released manual reservation no longer holds the cancel back
        ReserveHelper.doReleaseReserveOneBillByEntryIds(SO, new Long[]{74L}, "close");
        // Once entry 74 is released, the cancel deletes every reservation of bill 71, the manual
        // one included.
        ReserveHelper.doUnAutoReserve(SO, bills);
        assertEquals(0, QueryServiceHelper.query("sbs_reservation", "id", ofBill.toArray()).size());
    }
}
