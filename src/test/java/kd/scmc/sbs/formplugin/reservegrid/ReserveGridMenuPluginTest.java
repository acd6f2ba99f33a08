/*
 * Checks the "sbs" app menu built with ReserveGridMenuPlugin: one entry, id "600", on the base
 * parameter data, and three entries once a reserve scheme record with datastatus "1" is loaded as
 * inline JSON.
 */
package kd.scmc.sbs.formplugin.reservegrid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Host;

class ReserveGridMenuPluginTest {
    private static final String PLUGIN = ReserveGridMenuPlugin.class.getName();

    @Test
    void oldReservationMenuOnlyWithAnOldScheme() {
        Host.reset();
        Host.load("data/scmcparam.json");
        JSONArray menu = Host.appMenu("sbs", PLUGIN);
        assertEquals(1, menu.size());
        assertEquals("600", menu.getJSONObject(0).getString("id"));

        Host.load("{\"sbs_reserve_st\": [{\"number\": \"RS1\", \"datastatus\": \"1\"}]}");
        assertEquals(3, Host.appMenu("sbs", PLUGIN).size());
    }
}
