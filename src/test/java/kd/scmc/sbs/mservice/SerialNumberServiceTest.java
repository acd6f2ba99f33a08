/*
 * Calls the serial-number service by app, service and method name through Host.callService, as
 * another app would, for submit, audit, unaudit and unsubmit of purchase receipts and sales issues
 * in the sn.json fixture. After each call the tests read tables straight from the store: main
 * files, move tracks, the per-serial links of each track, and the bill–serial relation entries.
 * Most tests chain operations in bill-lifecycle order because each acts on what the previous one
 * left; refusals come back as KDBizException and are checked by message substring.
 */
package kd.scmc.sbs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sbs.business.sn.biz.SerialNumberOperator;

/** The serial-number service as another app calls it by name, on a purchase receipt and a sales issue. */
class SerialNumberServiceTest {
    private static final String PURIN = "im_purinbill";
    private static final String SALOUT = "im_saloutbill";

    @BeforeEach
    void data() {
        Host.reset();
        Host.load("data/sn.json");
    }

    private static void call(String billtype, String operate, Long... billIds) {
        // The bill ids go to the service as one list, so several bills can be handled in a single
        // call.
        Host.callService("scmc", "sbs", "SerialNumberService", "handleSNByBillOperate", billtype, operate, Arrays.asList(billIds));
    }

    private static String refusal(String billtype, String operate, Long... billIds) {
        // assertThrows checks the type and returns the exception, so a call that does not throw
        // fails the test here.
        return assertThrows(KDBizException.class, () -> call(billtype, operate, billIds)).getMessage();
    }

    private static List<Map<String, Object>> rows(String sql) {
        return Store.get().select(sql);
    }

    private static Map<String, Object> mainFile(String number) {
        // Takes the first match; a missing number fails the test with an index error.
        return rows("select * from t_bd_snmainfile where fnumber = '" + number + "'").get(0);
    }

    private static Object track(long billId, String column) {
        return rows("select " + column + " c from t_bd_snmovetrack where fbillid = " + billId).get(0).get("c");
    }

    @Test
    void submitCreatesMainFilesTrackAndLinks() {
        // Submitting receipt 101 creates its serials' main files, a move track and one link row
        // per serial, all before any audit.
        call(PURIN, "submit", 101L);
        Map<String, Object> sn = mainFile("SN001");
        assertEquals("A", sn.get("fsnstatus"));
        assertEquals(101L, sn.get("foccupybillid"));
        assertEquals(1011L, sn.get("fsourcebillentryid"));
        assertEquals(7L, sn.get("fsupplierid"));
        assertEquals("I1", rows("select fsndimnumber from t_bd_sndimensionentry where fid = " + sn.get("fid")).get(0).get("fsndimnumber"));
        assertEquals("B", track(101, "fbillstatus"));
        // The track itself points at no main file (0); it reaches its two serials through the link
        // table.
        assertEquals(0L, track(101, "fsnmainfileid"));
        assertEquals("L1", track(101, "finlotnum"));
        assertEquals("r1", rows("select fremark from t_bd_snmovetrack_rel where fsnmainfileid = " + sn.get("fid")).get(0).get("fremark"));
        assertEquals(2, rows("select * from t_bd_snmovetrack_rel where ftrackid = " + track(101, "fid")).size());
        // Both relation entries of the bill move to handle status B.
        assertEquals(2, rows("select * from T_SBS_BILLSQNRELATION_E where fhandlestatus = 'B'").size());
    }

    @Test
    void auditPutsSerialsInStock() {
        call(PURIN, "submit", 101L);
        // Audit moves the main file from A to B, counts one increase, clears the occupying bill to
        // 0 and points the final audit trail at this bill's link row.
        call(PURIN, "audit", 101L);
        Map<String, Object> sn = mainFile("SN001");
        Map<String, Object> rel = rows("select * from t_bd_snmovetrack_rel where fsnmainfileid = " + sn.get("fid")).get(0);
        assertEquals("B", sn.get("fsnstatus"));
        assertEquals(1, sn.get("fincreaseinvcounter"));
        assertEquals(0L, sn.get("foccupybillid"));
        assertEquals(rel.get("fid"), sn.get("ffinalaudittrailid"));
        assertEquals("r1", sn.get("fcomment"));
        // The link's fmainfile_old holds the supplier value as a JSON object.
        assertEquals("{\"supplier\":7}", rel.get("fmainfile_old"));
        assertEquals("C", track(101, "fbillstatus"));
        assertEquals(1, track(101, "fincreaseinvcounter"));
        assertEquals(201L, track(101, "fnowinvaccid"));
    }

    @Test
    void unauditAndUnsubmitUndoTheSalesIssue() {
        call(PURIN, "submit", 101L);
        call(PURIN, "audit", 101L);
        // Kept so the unaudit below can be checked to restore the receipt's trail.
        Object inboundTrail = mainFile("SN001").get("ffinalaudittrailid");
        // The sales submit occupies SN001 (status C, bill 301); its audit then sets D and one
        // decrease.
        call(SALOUT, "submit", 301L);
        assertEquals("C", mainFile("SN001").get("fsnstatus"));
        assertEquals(301L, mainFile("SN001").get("foccupybillid"));
        call(SALOUT, "audit", 301L);
        assertEquals("D", mainFile("SN001").get("fsnstatus"));
        assertEquals(1, mainFile("SN001").get("fsubstractinvcounter"));

        // Unaudit reverses the audit: status back to B, decrease back to 0, final trail back to
        // the receipt's link, and the issue's track to A.
        call(SALOUT, "unaudit", 301L);
        assertEquals("B", mainFile("SN001").get("fsnstatus"));
        assertEquals(0, mainFile("SN001").get("fsubstractinvcounter"));
        assertEquals(inboundTrail, mainFile("SN001").get("ffinalaudittrailid"));
        assertEquals("A", track(301, "fbillstatus"));
        // With the issue unsubmitted, unauditing the receipt deletes the main files it created;
        // compare serialStateRefusals, where the occupied SN001 blocks it.
        call(SALOUT, "unsubmit", 301L);
        assertEquals("A", rows("select fhandlestatus from T_SBS_BILLSQNRELATION_E e inner join T_SBS_BILLSQNRELATION r"
            + " on r.fid = e.fid where r.fbillid = 301").get(0).get("fhandlestatus"));

        call(PURIN, "unaudit", 101L);
        assertTrue(rows("select * from t_bd_snmainfile").isEmpty());
        assertEquals("A", track(101, "fbillstatus"));
    }

    @Test
    void unsubmitDeletesTheMainFilesTheBillCreated() {
        call(PURIN, "submit", 101L);
        // Unsubmit undoes submit: main files and links go, the track returns to A, and no relation
        // entry stays at B.
        call(PURIN, "unsubmit", 101L);
        assertTrue(rows("select * from t_bd_snmainfile").isEmpty());
        assertTrue(rows("select * from t_bd_snmovetrack_rel").isEmpty());
        assertEquals("A", track(101, "fbillstatus"));
        assertEquals(0, rows("select * from T_SBS_BILLSQNRELATION_E where fhandlestatus = 'B'").size());
    }

    @Test
    void oldModelTracksAreAuditedAndUnaudited() {
        // An old-model record: track 902 names main file 901 directly in snmainfile, with no link
        // row, and the main file is already occupied by bill 101.
        Host.load("{\"bd_snmainfile\": [{\"id\": 901, \"number\": \"OLD1\", \"material\": 11, \"invorg\": 1, \"snstatus\": \"A\","
            + " \"sbillinvfluctuation\": \"1\", \"isimport\": true, \"occupybillid\": 101}],"
            + " \"bd_snmovetrack\": [{\"id\": 902, \"snmainfile\": 901, \"billstatus\": \"B\", \"billid\": 101,"
            + " \"billentryid\": 1011, \"billentity\": \"im_purinbill\", \"billentrytype\": \"billentry\"}]}");
        // Audit still finds it: the track goes to C and the main file to B, with the final trail
        // set to the track id 902 itself.
        call(PURIN, "audit", 101L);
        assertEquals("C", rows("select fbillstatus from t_bd_snmovetrack where fid = 902").get(0).get("fbillstatus"));
        assertEquals("B", mainFile("OLD1").get("fsnstatus"));
        assertEquals(902L, mainFile("OLD1").get("ffinalaudittrailid"));
        // Unaudit returns the main file to A and clears the trail to 0.
        call(PURIN, "unaudit", 101L);
        assertEquals("A", mainFile("OLD1").get("fsnstatus"));
        assertEquals(0L, mainFile("OLD1").get("ffinalaudittrailid"));
        // A new submit removes the old track rather than reusing it.
        call(PURIN, "submit", 101L);
        assertTrue(rows("select * from t_bd_snmovetrack where fid = 902").isEmpty());
    }

    @Test
    void quantityAndDuplicateRefusals() {
        // Two serials against base quantity 3 gives the count mismatch [2] vs [3].
        Store.get().update("update t_im_purinbill_billentry set fbaseqty = 3");
        assertTrue(refusal(PURIN, "submit", 101L).contains("序列号数量[2]和物料数量[3]不一致"));
        // 1.5 is refused as a decimal base quantity; setting 2 again matches the two serials for
        // the checks below.
        Store.get().update("update t_im_purinbill_billentry set fbaseqty = 1.5");
        assertTrue(refusal(PURIN, "submit", 101L).contains("基本数量不允许为小数"));
        Store.get().update("update t_im_purinbill_billentry set fbaseqty = 2");
        Host.load("{\"im_purinbill\": [{\"id\": 102, \"billno\": \"PI-002\", \"org\": 1, \"billentry\": [{\"id\": 1021, \"material\": 21,"
            + " \"baseqty\": 1}]}], \"sbs_billsnrelation\": [{\"billtype\": \"im_purinbill\", \"entrykey\": \"billentry\", \"billid\": 102,"
            + " \"entryid\": 1021, \"entryentity\": [{\"snnumber\": \"SN002\", \"invorg\": 1}]}]}");
        // Bill 102 carries SN002, which bill 101 also carries, so submitting both together is
        // refused as a duplicate.
        assertTrue(refusal(PURIN, "submit", 101L, 102L).contains("序列号“SN002”重复"));
        // A mutex row says SN001 is already held by PI-900 at row 1, so bill 101's first row is
        // refused.
        Host.load("{\"bd_snmutex\": [{\"invorg\": 1, \"snnumber\": \"SN001\", \"material\": 11, \"billno\": \"PI-900\", \"entryseq\": 1}]}");
        assertTrue(refusal(PURIN, "submit", 101L).startsWith("PI-001:第1行引用了已被其他单据引用的序列号：SN001"));
        // The refused submits create no main file and add no mutex row beyond the loaded one.
        assertTrue(rows("select * from t_bd_snmainfile").isEmpty());
        assertEquals(1, rows("select * from t_bd_snmutex").size());
    }

    @Test
    void serialStateRefusals() {
        call(PURIN, "submit", 101L);
        call(PURIN, "audit", 101L);
        // Issue 302 names material 22 and two serials: SN002, which exists for another material,
        // and SN404, which has no main file.
        Host.load("{\"im_saloutbill\": [{\"id\": 302, \"billno\": \"SO-002\", \"org\": 1, \"billentry\": [{\"id\": 3021, \"material\": 22,"
            + " \"baseqty\": 2}]}], \"sbs_billsnrelation\": [{\"billtype\": \"im_saloutbill\", \"entrykey\": \"billentry\", \"billid\": 302,"
            + " \"entryid\": 3021, \"entryentity\": [{\"snnumber\": \"SN002\", \"invorg\": 1}, {\"snnumber\": \"SN404\", \"invorg\": 1}]}]}");
        String msg = refusal(SALOUT, "submit", 302L);
        // Both faults come in one message, so the checks do not stop at the first.
        assertTrue(msg.contains("序列号“SN002”对应物料与单据上不一致"), msg);
        assertTrue(msg.contains("序列号“SN404”不存在"), msg);

        call(SALOUT, "submit", 301L);
        Host.load("{\"im_saloutbill\": [{\"id\": 303, \"billno\": \"SO-003\", \"org\": 1, \"billentry\": [{\"id\": 3031, \"material\": 21,"
            + " \"baseqty\": 1}]}], \"sbs_billsnrelation\": [{\"billtype\": \"im_saloutbill\", \"entrykey\": \"billentry\", \"billid\": 303,"
            + " \"entryid\": 3031, \"entryentity\": [{\"snnumber\": \"SN001\", \"invorg\": 1}]}]}");
        // Issue 303 is refused while 301 holds SN001, and the message names the holder as
        // SN001-301.
        assertTrue(refusal(SALOUT, "submit", 303L).contains("引用了已被其他单据引用的序列号：SN001-301"));
        // Unauditing the receipt is refused while SN001 is occupied, and its track stays at C.
        assertTrue(refusal(PURIN, "unaudit", 101L).contains("序列号“SN001”:已被其它单据占用"));
        assertEquals("C", track(101, "fbillstatus"));
    }

    @Test
    void serialsMustComeFromTheSourceEntryWhereThereIsOne() {
        call(PURIN, "submit", 101L);
        call(PURIN, "audit", 101L);
        // Entry 3051 is linked through botp_link to receipt entry 1011; entry 3052 has no link.
        Host.load("{\"im_saloutbill\": [{\"id\": 305, \"billno\": \"SO-005\", \"org\": 1, \"billentry\": ["
            + "{\"id\": 3051, \"material\": 21, \"baseqty\": 1}, {\"id\": 3052, \"material\": 21, \"baseqty\": 1}]}],"
            + " \"botp_link\": [{\"tbillentity\": \"im_saloutbill\", \"tbillid\": 305, \"tentryid\": 3051,"
            + " \"sbillentity\": \"im_purinbill\", \"sbillid\": 101, \"sentryid\": 1011}],"
            + " \"sbs_billsnrelation\": [{\"billtype\": \"im_saloutbill\", \"entrykey\": \"billentry\", \"billid\": 305,"
            + " \"entryid\": 3051, \"entryentity\": [{\"snnumber\": \"SN003\", \"invorg\": 1}]},"
            + " {\"billtype\": \"im_saloutbill\", \"entrykey\": \"billentry\", \"billid\": 305,"
            + " \"entryid\": 3052, \"entryentity\": [{\"snnumber\": \"SN002\", \"invorg\": 1}]}]}");
        String msg = refusal(SALOUT, "submit", 305L);
        // SN003 is not among the source entry's serials and is refused; SN002, on the unlinked
        // entry, is not checked against a source and does not appear.
        assertTrue(msg.contains("序列号“SN003”不在来源单据中"), msg);
        assertTrue(!msg.contains("SN002"), msg);
    }

    @Test
    void auditKeepsEachBillsBackupOnItsOwnLink() {
        Store.get().update("update t_sbs_snbillconfig_operateentry set fsnstatus = ''");
        // fsnstatus is blanked on every operate-entry row of the configuration first. SN001 exists
        // beforehand with supplier 5; receipt 103 is made from 102 through botp_link, and the two
        // carry suppliers 8 and 9.
        Host.load("{\"bd_snmainfile\": [{\"id\": 911, \"number\": \"SN001\", \"material\": 11, \"invorg\": 1, \"snstatus\": \"D\","
            + " \"sbillinvfluctuation\": \"1\", \"isimport\": true, \"increaseinvcounter\": 1, \"substractinvcounter\": 1, \"supplier\": 5}],"
            + " \"im_purinbill\": [{\"id\": 102, \"billno\": \"PI-002\", \"org\": 1, \"billentry\": [{\"id\": 1021, \"material\": 21,"
            + " \"baseqty\": 1, \"supplier\": 8}]}, {\"id\": 103, \"billno\": \"PI-003\", \"org\": 1, \"billentry\": [{\"id\": 1031,"
            + " \"material\": 21, \"baseqty\": 1, \"supplier\": 9}]}],"
            + " \"botp_link\": [{\"tbillentity\": \"im_purinbill\", \"tbillid\": 103, \"tentryid\": 1031,"
            + " \"sbillentity\": \"im_purinbill\", \"sbillid\": 102, \"sentryid\": 1021}],"
            + " \"sbs_billsnrelation\": [{\"billtype\": \"im_purinbill\", \"entrykey\": \"billentry\", \"billid\": 102,"
            + " \"entryid\": 1021, \"entryentity\": [{\"snnumber\": \"SN001\", \"invorg\": 1}]},"
            + " {\"billtype\": \"im_purinbill\", \"entrykey\": \"billentry\", \"billid\": 103, \"entryid\": 1031,"
            + " \"srcbilltype\": \"im_purinbill\", \"srcbillid\": 102, \"srcentryid\": 1021,"
            + " \"entryentity\": [{\"snnumber\": \"SN001\", \"invorg\": 1}]}]}");
        call(PURIN, "submit", 102L);
        call(PURIN, "submit", 103L);
        // Audited in the reverse of submit order: 103 first, then 102.
        call(PURIN, "audit", 103L);
        call(PURIN, "audit", 102L);
        String link = "select r.fmainfile_old from t_bd_snmovetrack_rel r inner join t_bd_snmovetrack t on t.fid = r.ftrackid where t.fbillid = ";
        // Each bill's link keeps its own backup, 8 on 103's and 9 on 102's, though both bills
        // touch the same main file.
        assertEquals("{\"supplier\":8}", rows(link + 103).get(0).get("fmainfile_old"));
        assertEquals("{\"supplier\":9}", rows(link + 102).get(0).get("fmainfile_old"));
    }

    @Test
    void eachOperatorReadsItsOwnConfigurationsLayout() {
        Host.load("{\"bos_entityobject\": [{\"id\": 33, \"number\": \"sbs_billsnrelation_ext\"}]}");
        // Configuration 62 is pointed at layout entity 33 before either operator is built.
        Store.get().update("update t_sbs_snbillconfig set fenterlayoutid = 33 where fid = 62");
        SerialNumberOperator purin = SerialNumberOperator.build(BusinessDataServiceHelper.loadSingle(61L, "sbs_snbillconfig"),
            List.of(101L), "submit", new HashMap<>());
        // The second operator is built from configuration 62 after purin and never executed; purin
        // still runs on its own configuration and occupies SN001 for bill 101.
        SerialNumberOperator.build(BusinessDataServiceHelper.loadSingle(62L, "sbs_snbillconfig"), List.of(301L), "submit", new HashMap<>());
        purin.operateExec();
        assertEquals(101L, mainFile("SN001").get("foccupybillid"));
    }
}
