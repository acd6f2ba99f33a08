package kd.scmc.sbs.formlugin.reservation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reserving stock by hand (sbs_reservecreating with ReserveCreatingPlugin) through the form host. Sales order SO3
 * (321) wants 12, 3 (1 already reserved) and 5 of M5 (aux unit box = 2 pcs, 2nd unit drives the unit); stock L1
 * (331) has 8, L2 (332) 11 with 1 locked. It also wants 1 pack (3 pcs) of M6 (box = 2 pcs); stock L3 (333) has 2 packs.
 */
class ReserveCreatingPluginTest {

    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/reservation.json");
        Host.load("data/reserve-create.json");
    }

    private static FormHost open(String... entryIds) {
        StringBuilder rows = new StringBuilder();
        for (String entryId : entryIds) {
            rows.append(rows.length() == 0 ? "[" : ",").append("{\"formId\":\"sm_salorder\",\"entryKey\":\"billentry\",")
                .append("\"interID\":\"321\",\"entryID\":\"").append(entryId).append("\"}");
        }
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_reservecreating");
        show.setCustomParam("orbillinfo", rows + "]");
        show.setCustomParam("reservescheme", "312");
        return Host.openForm(show);
    }

    private static String qty(DynamicObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /** One text per demand row: the field of its stock rows, e.g. "8 4". */
    private static List<String> sub(FormHost form, String field) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject demand : form.entry("entryentity")) {
            StringBuilder text = new StringBuilder();
            for (DynamicObject supply : demand.getDynamicObjectCollection("invaccsubentry")) {
                text.append(text.length() == 0 ? "" : " ").append(qty(supply, field));
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** "entry supply base unit 2nd" of the reservations of SO3, in id order. */
    private static List<String> reserves() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("sbs_reservation",
            "demandentryid,supplybillid,reservebaseqty,reserveqty,reserveunit2ndqty", new QFilter("demandid", "=", "321").toArray(), "id")) {
            rows.add(r.getString("demandentryid") + " " + r.getString("supplybillid") + " " + qty(r, "reservebaseqty") + " "
                + qty(r, "reserveqty") + " " + qty(r, "reserveunit2ndqty"));
        }
        return rows;
    }

    @Test
    void reservesStockByHand() {
        FormHost form = open("322", "323");
        assertEquals(List.of("12", "2"), List.of(qty(form.entry("entryentity").get(0), "realbaseqty"),
            qty(form.entry("entryentity").get(1), "realbaseqty")));
        assertEquals(List.of("8 11", "8 11"), sub(form, "baseqty"));
        assertEquals(List.of("0 1", "0 1"), sub(form, "lockbaseqty"));
        assertEquals(List.of("8 10", "8 10"), sub(form, "avbbaseqty"));

        // assign, lower the demand, assign again: nothing is left on L2
        form.click("autoassign");
        // each edit is a request of its own: the second converts too
        form.cellClick("entryentity", "realunit2ndqty", 0).setValue("realunit2ndqty", 2, 0).setValue("realunit2ndqty", 3, 0);
        DynamicObject first = form.entry("entryentity").get(0);
        assertEquals("6 6 3", qty(first, "realbaseqty") + " " + qty(first, "realqty") + " " + qty(first, "realunit2ndqty"));

        form.click("autoassign").click("btsave");
        assertTrue(form.isClosed(), String.valueOf(form.messages()));
        assertEquals(List.of("323 332 1 1 0", "322 331 6 6 3", "323 331 2 2 0"), reserves());
        assertEquals(3, QueryServiceHelper.query("sbs_entry_reserve", "id", new QFilter("billid", "=", 321L).toArray()).size());
    }

    @Test
    void autoAssignSharesABalanceRowAcrossDemandRowsAndSaveRefusesItsOverUse() {
        FormHost form = open("322", "323", "324");
        form.click("autoassign");
        // L2 has 10 available: 4 + 2 + 4
        assertEquals(List.of("8 4", "0 2", "0 4"), sub(form, "reserveaccqty"));
        assertEquals(List.of("8 4", "0 2", "0 4"), sub(form, "reserveaccunitqty"));

        form.cellClick("entryentity", "realqty", 2).cellClick("invaccsubentry", "reserveaccunitqty", 1)
            .setValue("reserveaccunitqty", 5, 1);
        form.click("btsave");
        assertFalse(form.isClosed());
        String over = "从需求信息第3行开始，对供应信息第2行同一供应单据的预留已超过了该单据的供应量，请重新设值。";
        assertEquals(List.of(over + "(基本单位)" + over + "(计量单位)"), form.messages());
        assertEquals(List.of("323 332 1 1 0"), reserves());
    }

    @Test
    void secondQuantityConvertsWhenThePackDoesNotDivideIt() {
        // 1 box = 2 pcs = 2/3 pack, on the demand row and on its stock row
        FormHost form = open("325");
        form.cellClick("entryentity", "realunit2ndqty", 0).setValue("realunit2ndqty", 1, 0);
        assertEquals("0.6666666667", qty(form.entry("entryentity").get(0), "realqty"));
        form.cellClick("invaccsubentry", "reserveaccunit2ndqty", 0).setValue("reserveaccunit2ndqty", 1, 0);
        assertEquals(List.of("0.6666666667"), sub(form, "reserveaccunitqty"));
    }

    @Test
    void saveRefusesNothingToReserveAndTooMuch() {
        FormHost form = open("323");
        form.cellClick("entryentity", "realqty", 0).setValue("realqty", 0, 0);
        form.click("btsave");
        assertEquals(List.of("请先录入需求信息-可预留数量"), form.notifications());
        assertFalse(form.isClosed());

        // 2 boxes of L2 against 2 pcs wanted: the unit and base quantities follow the 2nd one
        form = open("323");
        form.cellClick("invaccsubentry", "reserveaccunit2ndqty", 1).setValue("reserveaccunit2ndqty", 2, 1);
        form.click("btsave");
        assertEquals(List.of("需求信息第1行，设置的供应“预留数量”总和大于需求“可预留数量”，请重新设值。\r\n"
            + "需求信息第1行，设置的供应“预留数量(基本单位)”总和大于需求“可预留数量(基本单位)”，请重新设值。\r\n"
            + "需求信息第1行，设置的供应“预留数量(辅助单位)”总和大于需求“可预留数量(辅助单位)”，请重新设值。\r\n"), form.messages());
        assertEquals(List.of("323 332 1 1 0"), reserves());
    }
}
