/*
 * Exercises BillSNRelationHelper and the sbs SerialNumberService, called by name through
 * Host.callService, against serial data loaded fresh before each test. The push tests call
 * generateSNByBotpPush for sales-out bills 401 and 402 and read the relation header and entry
 * tables joined in carried. Another test writes, reads and deletes relations through the helper's
 * static methods. The last deletes the relations of surplus entries inside a new transaction,
 * showing that move tracks and serial files go only once it ends.
 */
package kd.scmc.sbs.business.sn.relation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Serial relations of bills: carried on push, read and written by other code, removed with deleted entries. */
class BillSNRelationHelperTest {
    private static final String SALOUT = "im_saloutbill";

    @BeforeEach
    void data() {
        Host.reset();
        Host.load("data/sn.json");
        Host.load("data/sn-relation.json");
    }

    /**
     * Passes the sales-out entity and the bill ids as one list, so a single call pushes several
     * bills.
     */
    private static void push(Long... billIds) {
        Host.callService("scmc", "sbs", "SerialNumberService", "generateSNByBotpPush", SALOUT, List.of(billIds));
    }

    /**
     * Rows are ordered by target entry, then serial number, so tests can index them by position;
     * only bills 401 and 402 are read.
     */
    private static List<Map<String, Object>> carried() {
        return Store.get().select("select r.fentryid, r.fsrcentryid, r.fsrcinvflu, e.fsnnumber from T_SBS_BILLSQNRELATION r"
            + " join T_SBS_BILLSQNRELATION_E e on e.fid = r.fid where r.fbillid in (401, 402) order by r.fentryid, e.fsnnumber");
    }

    @Test
    void pushCarriesUpstreamSerialsWithinTheMatchingConfigsRange() {
        push(401L, 402L);
        List<Map<String, Object>> rows = carried();
        assertEquals(3, rows.size());
        assertEquals(List.of("SN001", "SN002", "SN001"), List.of(rows.get(0).get("fsnnumber"), rows.get(1).get("fsnnumber"), rows.get(2).get("fsnnumber")));
        // The last row belongs to entry 4021 and comes from source entry 1011 with fsrcinvflu '1'.
        assertEquals(4021L, rows.get(2).get("fentryid"));
        assertEquals(1011L, rows.get(2).get("fsrcentryid"));
        assertEquals("1", rows.get(2).get("fsrcinvflu"));
    }

    @Test
    void aBillMatchingSeveralConfigsIsRefused() {
        // A second enabled config C2 from purchase-in to sales-out makes SO-402 match both C1 and
        // C2. The push then throws a message naming the bill and both configs, and carried shows
        // that neither bill got a relation.
        Host.load("{\"sbs_sncarryingconfig\": [{\"name\": \"C2\", \"enable\": true, \"sourcebilltype\": \"im_purinbill\", \"targetbilltype\": \"im_saloutbill\"}]}");
        String msg = assertThrows(KDBizException.class, () -> push(401L, 402L)).getMessage();
        assertTrue(msg.contains("SO-402") && msg.contains("C1") && msg.contains("C2"), msg);
        assertTrue(carried().isEmpty());
    }

    @Test
    void otherCodeWritesReadsAndDeletesRelations() {
        // Relations are keyed by entry id, each map giving ENTRYKEY, BILLID and SNENTRIES, a list
        // of serial maps with SEQ, SNNUMBER and INVORG.
        BillSNRelationHelper.writeSNrelations(SALOUT, Map.of(4011L, Map.of("ENTRYKEY", "billentry", "BILLID", 401L,
            "SNENTRIES", List.of(Map.of("SEQ", 1, "SNNUMBER", "X1", "INVORG", 1L)))));
        // Reading back by entry id yields a relation object whose entryentity holds the serial X1
        // written above.
        Map<Object, DynamicObject> own = BillSNRelationHelper.getSNRelationDynamicObject(SALOUT, List.<Object>of(4011L));
        assertEquals("X1", own.get(4011L).getDynamicObjectCollection("entryentity").get(0).getString("snnumber"));

        // This reader takes loaded bill objects rather than ids and returns relations keyed by
        // entry id; entry 4021 of bill 402 has two serial rows.
        DynamicObject[] bills = BusinessDataServiceHelper.load(new Object[] {402L}, EntityMetadataCache.getDataEntityType(SALOUT));
        DynamicObject up = BillSNRelationHelper.getSNRelationDynamicObjectWithUp(bills).get(4021L);
        assertEquals(402L, up.get("billid"));
        assertEquals(2, up.getDynamicObjectCollection("entryentity").size());

        // Deleting by bill id also removes the relation of entry 4011 written above.
        BillSNRelationHelper.deleteRelationByBillIds(SALOUT, new Object[] {401L});
        assertTrue(BillSNRelationHelper.getSNRelationDynamicObject(SALOUT, List.<Object>of(4011L)).isEmpty());
    }

    @Test
    void deletedEntriesLoseTheirSerialDataWhenTheTransactionEnds() {
        // This test needs only sn.json, so it resets again and drops the relation data loaded in
        // data().
        Host.reset();
        Host.load("data/sn.json");
        // Bill 101 is submitted before the delete; with 1012 passed as the entries to keep, entry
        // 1011 is the surplus one.
        Host.callService("scmc", "sbs", "SerialNumberService", "handleSNByBillOperate", "im_purinbill", "submit", List.of(101L));
        // Inside the new transaction the relation of entry 1011 is gone at once, while its move
        // track is still there.
        try (TXHandle tx = TX.requiresNew()) {
            BillSNRelationHelper.deleteSurplusRelation("im_purinbill", Set.of(101L), Set.of(1012L));
            assertTrue(Store.get().select("select * from T_SBS_BILLSQNRELATION where fentryid = 1011").isEmpty());
            assertEquals(1, Store.get().select("select * from t_bd_snmovetrack where fbillentryid = 1011").size());
        }
        // Only after the transaction handle closes are the track of entry 1011, every track
        // relation and the serial files sourced from entry 1011 gone.
        assertTrue(Store.get().select("select * from t_bd_snmovetrack where fbillentryid = 1011").isEmpty());
        assertTrue(Store.get().select("select * from t_bd_snmovetrack_rel").isEmpty());
        assertTrue(Store.get().select("select * from t_bd_snmainfile where fsourcebillentryid = 1011").isEmpty());
    }
}
