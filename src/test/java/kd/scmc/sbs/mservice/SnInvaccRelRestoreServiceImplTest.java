/*
 * Runs submit and then audit of bill 101 of im_purinbill through the serial number service,
 * overwrites the balance link of every serial track with 999, then expects the restore step to set
 * bill 101's track back to balance row 201.
 */
package kd.scmc.sbs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;

/** The main-file repair tool's restore of the links between audited serial tracks and stock balances. */
class SnInvaccRelRestoreServiceImplTest {
    @Test
    void restoreTakesTheBalanceBackFromTheBalanceUpdates() {
        Host.reset();
        Host.load("data/sn.json");
        for (String operate : List.of("submit", "audit")) {
            Host.callService("scmc", "sbs", "SerialNumberService", "handleSNByBillOperate", "im_purinbill", operate, List.of(101L));
        }
        // Every track gets 999, so a 201 read afterwards can only come from the restore and not
        // from what audit left behind.
        Store.get().update("update t_bd_snmovetrack set fnowinvaccid = 999");
        new SnInvaccRelRestoreServiceImpl().beforeExecuteSqlWithResult(null, null, null, null);
        assertEquals(201L, Store.get().select("select fnowinvaccid from t_bd_snmovetrack where fbillid = 101").get(0).get("fnowinvaccid"));
    }
}
