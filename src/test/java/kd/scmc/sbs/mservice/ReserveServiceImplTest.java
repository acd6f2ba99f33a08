/*
 * Calls ReserveServiceImpl directly on the reservation fixtures. autoReserve creates reservations
 * for demand bill 171 under scheme 161, and releaseReserve releases or restores them when rows of
 * outbound bill 271, made from that demand, are audited, unaudited or closed. set loads, changes
 * and saves one record to alter the scheme or stock between calls, and reserves reads the
 * resulting rows. The release tests reserve first, so their numbers start from what the auto
 * reservation produced.
 */
package kd.scmc.sbs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sbs.business.reservation.model.ReserveOperateResult;

class ReserveServiceImplTest {
    private final ReserveServiceImpl service = new ReserveServiceImpl();

    @BeforeEach
    void load() {
        Host.reset();
        Host.load("data/reservation.json");
        Host.load("data/reserve-run.json");
    }

    /** "entry supply base release" of the reservations of a bill, in id order. */
    private static List<String> reserves(String field, String value) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("sbs_reservation",
            "id,demandentryid,supplybillid,reservebaseqty,reservereleaseqty", new QFilter(field, "=", value).toArray(), "id")) {
            // stripTrailingZeros alone can give exponent form, such as 10.00 becoming 1E+1;
            // toPlainString then prints 10, so rows compare as plain numbers.
            rows.add(r.getString("demandentryid") + " " + r.getString("supplybillid") + " "
                + r.getBigDecimal("reservebaseqty").stripTrailingZeros().toPlainString() + " "
                + r.getBigDecimal("reservereleaseqty").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    private static void set(String entity, long id, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    @Test
    void autoReservesOpenQuantitiesFromStockInMatchOrder() {
        // scheme RS3 (shortage: B, silent): entry 172 wants 8, 173 wants 9, 174 (M4) has no stock;
        // stock L1 (181) 4, L2 (182) 10 with 1 locked
        ReserveOperateResult result = service.autoReserve(161L, 171L);
        // Tracing the match order: entry 172 takes 4 from 181 and 4 from 182, whose 10 less 1
        // locked leaves 9; entry 173 gets the 5 left on 182 and is 4 short, which scheme B lets
        // pass without a message.
        assertTrue(result.isSuceese());
        assertEquals("", result.getMessage());
        assertEquals(List.of("172 181 4 0", "172 182 4 0", "173 182 5 0"), reserves("demandid", "171"));
        assertEquals(3, QueryServiceHelper.query("sbs_entry_reserve", "id",
            new QFilter("billid", "=", 171L).and("type", "=", "1").toArray()).size());
    }

    @Test
    void shortageIsHandledAsTheSchemeSays() {
        // The shortage line for entry 2 of SO2: wanted 9, got 5, short 4; the text after it
        // depends on the scheme setting.
        String shortage = "SO2:分录2，9 (5)，预留短缺4个，";
        set("sbs_reserve_st", 161L, "autoreservemsg", "A");
        // Setting A reserves nothing and fails with the shortage and the stockless entry 3 in the
        // message; no row is written, not even those that could be filled.
        ReserveOperateResult result = service.autoReserve(161L, 171L);
        assertFalse(result.isSuceese());
        assertTrue(result.getMessage().startsWith(shortage + "不做预留处理；"), result.getMessage());
        assertTrue(result.getMessage().endsWith("单据“SO2”分录3没有匹配的库存记录。不做预留处理；,"), result.getMessage());
        assertTrue(reserves("demandid", "171").isEmpty());

        set("sbs_reserve_st", 161L, "autoreservemsg", "D");
        // D throws instead of returning a result, again with no rows written.
        KDBizException error = assertThrows(KDBizException.class, () -> service.autoReserve(161L, 171L));
        assertTrue(error.getMessage().startsWith(shortage + "无法预留；"), error.getMessage());
        assertTrue(reserves("demandid", "171").isEmpty());

        set("sbs_reserve_st", 161L, "autoreservemsg", "C");
        // C keeps the partial reservation, so the same three rows as under B appear, with the
        // shortage in the message.
        result = service.autoReserve(161L, 171L);
        assertTrue(result.isSuceese());
        assertTrue(result.getMessage().startsWith(shortage + "进行部分预留；"), result.getMessage());
        assertEquals(3, reserves("demandid", "171").size());
    }

    private static List<ReserveOrBillInfo> target(String entryId) {
        ReserveOrBillInfo row = new ReserveOrBillInfo();
        row.setFormId("im_saloutbill");
        row.setEntryKey("billentry");
        row.setInterID("271");
        row.setEntryID(entryId);
        return Collections.singletonList(row);
    }

    /**
     * realsedic carries the direction; the tests pass A with audit and B with unaudit or close.
     */
    private static Map<String, Object> param(String direction) {
        Map<String, Object> param = new HashMap<>();
        param.put("billentry", "billentry");
        param.put("demandbaseunitqty", "baseqty");
        param.put("realsedic", direction);
        return param;
    }

    @Test
    void targetBillReleasesAndRestoresItsSourceReservations() {
        service.autoReserve(161L, 171L);
        // outbound rows 272 and 273 (3 each) were made from order row 172 (reserved 4 on 181, 4 on 182)
        assertTrue(service.releaseReserve(target("272"), param("A"), "audit").isSuceese());
        // Row 272 takes 3 from the reservation on 181: 4 reserved becomes 1, 3 released.
        assertEquals(List.of("172 181 1 3", "172 182 4 0"), reserves("demandentryid", "172"));
        service.releaseReserve(target("273"), param("A"), "audit");
        // Row 273 needs 3: the 1 left on 181, then 2 from 182.
        assertEquals(List.of("172 181 0 4", "172 182 2 2"), reserves("demandentryid", "172"));
        service.releaseReserve(target("272"), param("B"), "unaudit");
        // Unauditing 272 puts its 3 back on 181 (0 + 3 reserved, 4 − 3 released) and leaves 182
        // alone.
        assertEquals(List.of("172 181 3 1", "172 182 2 2"), reserves("demandentryid", "172"));
    }

    @Test
    void closeReleaseIsRestoredOnlyWhenStockCoversIt() {
        service.autoReserve(161L, 171L);
        service.releaseReserve(target("272"), param("A"), "audit");
        // the goods left: 1 on hand at 181, where 1 is still reserved and 3 were released
        set("im_inv_realbalance", 181L, "baseqty", 1);
        ReserveOperateResult result = service.releaseReserve(target("272"), param("B"), "closerelasereserve");
        assertFalse(result.isSuceese());
        assertEquals("库存不足，无法还原预留记录。", result.getMessage());
        assertEquals(List.of("172 181 1 3", "172 182 4 0"), reserves("demandentryid", "172"));

        set("im_inv_realbalance", 181L, "baseqty", 4);
        // With 4 on hand the 3 fit and 181 returns to 4 reserved, 0 released.
        assertTrue(service.releaseReserve(target("272"), param("B"), "closerelasereserve").isSuceese());
        assertEquals(List.of("172 181 4 0", "172 182 4 0"), reserves("demandentryid", "172"));
    }
}
