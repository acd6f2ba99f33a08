/*
 * Drives the serial main-file repair form through the form host on the sn.json fixture, checking
 * its prompts and the rows it writes to t_bd_snmainfile and t_bd_lot. One test runs the steps in
 * sequence: rerun a bill, load main files into the grid, edit a counter, write rows back, refresh,
 * clear, then lot audit and unaudit. Each step reads the state the one before left, so they cannot
 * be reordered.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** The serial main-file repair form (sbs_snmainfilefix) with SNMainFileFixEditPlugin, through the form host. */
class SNMainFileFixEditPluginTest {

    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/sn.json");
    }

    private static List<Map<String, Object>> mainFiles() {
        // Sorted by fnumber so index 0 is SN001 and index 1 the next serial; later assertions go
        // by position.
        return Store.get().select("select fid, fnumber, fsnstatus, fsubstractinvcounter, fstatus from t_bd_snmainfile order by fnumber");
    }

    @Test
    void billsAreRerunAndMainFilesRepaired() {
        FormHost fix = Host.openForm("sbs_snmainfilefix");
        // Three refused submits in a row: no bill type, then an empty bill list, then bill number
        // PI-009 that matches no bill. Notifications accumulate over the form's life, which is why
        // a later check reads index 3.
        fix.click("srvsubmit");
        fix.setValue("billtype", "31").click("srvsubmit");
        fix.addRow("billlist");
        fix.setValue("billno", "PI-009", 0).click("srvsubmit");
        assertEquals(List.of("请选择单据类型。", "单据列表为空，请先录入单据编号。", "未找到单据,无需执行。"), fix.notifications());
        fix.setValue("billno", "PI-001", 0).click("srvsubmit").click("srvaudit");
        assertEquals("B", mainFiles().get(0).get("fsnstatus"));

        List<Object> ids = mainFiles().stream().map(r -> r.get("fid")).collect(Collectors.toList());
        fix.setValue("selectsnmainfile", ids);
        assertEquals("SN001 1 B", fix.entry("snmainfileinfo").get(0).getString("snmainfile.number") + " "
            + fix.getValue("increaseinvcounter", 0) + " " + fix.getValue("fixsnstatus", 0));
        // With increase counter 1, setting the decrease counter to 1 turns the proposed status
        // from B to D.
        fix.setValue("substractinvcounter", 1, 0);
        assertEquals("D", fix.getValue("fixsnstatus", 0));
        fix.click("fixdata");
        assertEquals("请选择序列号主档。", fix.notifications().get(3));
        fix.selectRows("snmainfileinfo", 0).click("fixdata");
        assertEquals("D 1", mainFiles().get(0).get("fsnstatus") + " " + mainFiles().get(0).get("fsubstractinvcounter"));
        assertEquals("B", mainFiles().get(1).get("fsnstatus"));
        assertEquals("D", fix.getValue("srcfixsnstatus", 0));

        // This update bypasses the form, so the grid is stale until the two toolbar items reread
        // the database; afterwards row 1 shows increase counter 2.
        Store.get().update("update t_bd_snmainfile set fstatus = 'A', fincreaseinvcounter = 2");
        fix.itemClick("toolbarap", "updatedatastatus").itemClick("toolbarap", "refreshcounter");
        assertEquals("C", mainFiles().get(1).get("fstatus"));
        assertEquals(2, fix.getValue("srcincreaseinvcounter", 1));
        fix.itemClick("toolbarap", "clearinfo");
        assertEquals(0, fix.entry("snmainfileinfo").size());

        fix.click("lotsrvaudit");
        assertEquals("L1 11", Store.get().select("select fnumber, fmaterialid from t_bd_lot").stream()
            .map(r -> r.get("fnumber") + " " + r.get("fmaterialid")).collect(Collectors.joining()));
        fix.click("lotsrvunaudit");
        assertEquals(0, Store.get().select("select * from t_bd_lot").size());
    }
}
