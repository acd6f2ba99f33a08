/*
 * Runs the save operation of the serial supplement bill through Host.operate on data loaded from
 * two files, then reads the tables directly with SQL through Store to check what was written. The
 * first test follows a successful save and the delete of one supplemented serial. The second
 * follows a bill whose rows are refused. handleSuppleDelete is called statically with a serial id,
 * its final audit trail id and a balance id. An empty result goes with the serial being removed; a
 * result of one item goes with its relation being kept.
 */
package kd.scmc.sbs.business.sn.biz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

/** Serials supplemented on a stock balance by saving the supplement bill, and a supplemented serial deleted. */
class SerialNumberSupOperatorTest {
    @BeforeEach
    void data() {
        // Reset comes first so that the two files load into an empty host.
        Host.reset();
        Host.load("data/sn.json");
        Host.load("data/sn-relation.json");
    }

    /**
     * Runs raw SQL against the host store; each row is a map from column name to value, with ids
     * read as Long.
     */
    private static List<Map<String, Object>> rows(String sql) {
        return Store.get().select(sql);
    }

    @Test
    void savingTheSupplementPutsItsSerialsInStockOnTheBalance() {
        assertTrue(Host.operate("sbs_snsupplement", "save", 601L).isSuccess());
        // Bill 601 supplements balance 201: its track row is asserted to have status C and to
        // point at that balance.
        Map<String, Object> track = rows("select * from t_bd_snmovetrack where fbillid = 201").get(0);
        assertEquals("C", track.get("fbillstatus"));
        assertEquals(201L, track.get("fnowinvaccid"));
        Map<String, Object> s2 = rows("select * from t_bd_snmainfile where fnumber = 'S2'").get(0);
        assertEquals("B", s2.get("fsnstatus"));
        assertEquals("n2", s2.get("fcomment"));
        // S2's final audit trail id names a relation row whose ftrackid is the track just written,
        // so serial, relation and track form one chain.
        assertEquals(track.get("fid"), rows("select ftrackid from t_bd_snmovetrack_rel where fid = " + s2.get("ffinalaudittrailid")).get(0).get("ftrackid"));
        // After a successful save no entry of bill 601 is left with fishandle '0'.
        assertEquals(0, rows("select * from t_sbs_snsupplement_e where fid = 601 and fishandle = '0'").size());

        Map<String, Object> s1 = rows("select fid, ffinalaudittrailid from t_bd_snmainfile where fnumber = 'S1'").get(0);
        // Deleting S1 removes its serial file row and its supplement entry, leaving only S2 on
        // bill 601.
        assertTrue(SerialNumberSupOperator.handleSuppleDelete((Long) s1.get("fid"), (Long) s1.get("ffinalaudittrailid"), 201L).isEmpty());
        assertTrue(rows("select * from t_bd_snmainfile where fnumber = 'S1'").isEmpty());
        assertEquals(List.of(Map.of("fsn", "S2")), rows("select fsn from t_sbs_snsupplement_e where fid = 601"));
    }

    @Test
    void duplicateWrongMaterialNotInStockAndReferencedSerialsAreRefused() {
        List<String> messages = Host.operate("sbs_snsupplement", "save", 602L).getMessages();
        String msg = String.join("\n", messages);
        // Exactly four messages, one each for D1, W1, O1 and A1; the joined text is the assertion
        // message, so a failure shows it.
        assertEquals(4, msg.split("\n").length, msg);
        assertTrue(msg.contains("D1") && msg.contains("W1") && msg.contains("O1") && msg.contains("A1"), msg);
        // Relation 721 comes from the loaded data; the refused save writes no other relation.
        assertTrue(rows("select * from t_bd_snmovetrack_rel where fid <> 721").isEmpty());
        // Five entries of bill 602 remain with fishandle '0' after the refused save.
        assertEquals(5, rows("select * from t_sbs_snsupplement_e where fid = 602 and fishandle = '0'").size());

        // Serial 705 with relation 721 on balance 202 yields one message, and relation 721 is
        // kept.
        assertEquals(1, SerialNumberSupOperator.handleSuppleDelete(705L, 721L, 202L).size());
        assertEquals(1, rows("select * from t_bd_snmovetrack_rel where fid = 721").size());
    }
}
