/*
 * Runs the enable and disable operations of sbs_scmcapplevelparam records through the host. Each
 * case reloads data/scmcparam.json together with small JSON fragments that switch one precondition
 * on or off. Most cases check both sides: with the blocking data present the operation returns a
 * message, and without it the message list is empty. Where the enable field is read back, a
 * refused enable leaves it at "0".
 */
package kd.scmc.sbs.validator.scmcparam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The enable and disable operations of the app-level parameters, run as a list page runs them. */
class ScmcParamValidatorTest {
    /**
     * Turns on iswriteoffplan of im_invdbparam for org 1, which the kit sale cases need in order
     * to get past the write-off platform check.
     */
    private static final String WRITE_OFF_ON = "{\"im_invdbparam\": [{\"org\": 1, \"key\": \"iswriteoffplan\", \"value\": \"1\"}]}";

    /**
     * Resets the host before loading, so every case starts from the base file; the extra JSON
     * fragments are loaded after it, in the given order.
     */
    private static void data(String... extra) {
        Host.reset();
        Host.load("data/scmcparam.json");
        for (String json : extra) {
            Host.load(json);
        }
    }

    /**
     * Returns the operation messages for one record; an empty list means the operation went
     * through.
     */
    private static List<String> operate(String operation, long id) {
        return Host.operate("sbs_scmcapplevelparam", operation, id).getMessages();
    }

    /**
     * Reads the stored enable flag back as text, which the tests compare with "0" and "1".
     */
    private static String enable(long id) {
        return QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "enable", new QFilter("id", "=", id).toArray()).getString("enable");
    }

    @Test
    void lotMainFileNeedsUniqueRange() {
        data("{\"msmod_lotmfunirangeconf\": [{\"uniquerange\": 0}]}");
        // With uniquerange 0 the enable is refused with one message and the flag stays "0"; with 2
        // the enable passes and the flag becomes "1".
        assertEquals(1, operate("enable", 11).size());
        assertEquals("0", enable(11));

        data("{\"msmod_lotmfunirangeconf\": [{\"uniquerange\": 2}]}");
        assertTrue(operate("enable", 11).isEmpty());
        assertEquals("1", enable(11));
    }

    @Test
    void kitSaleNeedsWriteOffPlatformAndNoSalesOrders() {
        data();
        // With no extra data the write-off setting is off, so the first message names the new
        // write-off platform.
        assertTrue(operate("enable", 12).get(0).contains("新核销平台"));

        // With write-off on, a single existing sales order is enough to block enabling.
        data(WRITE_OFF_ON, "{\"sm_salorder\": [{\"billno\": \"SO1\"}]}");
        assertTrue(operate("enable", 12).get(0).contains("销售订单"));

        data(WRITE_OFF_ON);
        assertTrue(operate("enable", 12).isEmpty());
    }

    @Test
    void periodBalanceCheckNeedsSyncOrPartAsyncUpdate() {
        // Update policy C blocks enabling with one message; policy B lets it pass.
        data("{\"bal_balanceinfo\": [{\"number\": \"im_inv_periodbalance\", \"updatepolicy\": \"C\"}]}");
        assertEquals(1, operate("enable", 13).size());

        data("{\"bal_balanceinfo\": [{\"number\": \"im_inv_periodbalance\", \"updatepolicy\": \"B\"}]}");
        assertTrue(operate("enable", 13).isEmpty());
    }

    @Test
    void kitSaleDisableRefusedWhileKitOrdersExist() {
        data(WRITE_OFF_ON, "{\"sm_salorder\": [{\"billno\": \"SO1\", \"billentry\": [{\"producttype\": \"kitchild\"}]}]}");
        assertTrue(operate("enable", 12).get(0).contains("销售订单"));
        // The enable was refused, so record 12 is loaded directly as enabled to give the disable
        // check a record to act on; the message then names the kit sales orders.
        Host.load("{\"sbs_scmcapplevelparam\": [{\"id\": 12, \"number\": \"KIT0001\", \"enable\": \"1\"}]}");
        assertTrue(operate("disable", 12).get(0).contains("套件销售订单"));

        data(WRITE_OFF_ON, "{\"sbs_scmcapplevelparam\": [{\"id\": 12, \"number\": \"KIT0001\", \"enable\": \"1\"}],"
                + " \"sm_salorder\": [{\"billno\": \"SO1\", \"billentry\": [{\"producttype\": \"normal\"}]}]}");
        // With only a normal entry the disable passes, and the flag reads "0" afterwards.
        assertTrue(operate("disable", 12).isEmpty());
        assertEquals("0", enable(12));
    }

    @Test
    void expenseDisableRefusedWhileExpenseBillsExist() {
        // One expense bill blocks disabling parameter 14; with no expense bills the disable
        // passes.
        data("{\"msbd_expensebill\": [{\"billno\": \"EX1\"}]}");
        assertEquals(1, operate("disable", 14).size());

        data();
        assertTrue(operate("disable", 14).isEmpty());
    }

    @Test
    void priceParamRefusedWhileStrategiesOfTheModeExist() {
        // An old-mode strategy (isnewmode false, enable 1, status C) whose entryentity refers to
        // quote scheme 31 blocks enabling parameter 15.
        String oldPurchase = "{\"plat_quotestrategy\": [{\"number\": \"QS1\", \"enable\": \"1\", \"status\": \"C\", \"isnewmode\": false,"
                + " \"entryentity\": [{\"quotescheme\": 31}]}]}";
        data(oldPurchase);
        assertEquals(1, operate("enable", 15).size());
        // disabling looks only at new-mode strategies
        assertTrue(operate("disable", 15).isEmpty());

        // A new-mode strategy whose calentry refers to calstrategy 32 blocks disabling parameter
        // 16 but not enabling it, the opposite of the old-mode case.
        String newSale = "{\"plat_quotestrategy\": [{\"number\": \"QS2\", \"enable\": \"1\", \"status\": \"C\", \"isnewmode\": true,"
                + " \"calentry\": [{\"calstrategy\": 32}]}]}";
        data(newSale);
        assertEquals(1, operate("disable", 16).size());
        assertTrue(operate("enable", 16).isEmpty());
    }
}
