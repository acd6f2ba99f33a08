/*
 * Drives the inventory supply policy form through the form host on fixture records reloaded before
 * each test. The first test builds a new policy row by row (orgs, warehouses, locations, inventory
 * status and type), checking each picker's list filter, then saves and shows that the save check
 * reads the form's current data. The second opens saved policy 100 and checks the duplicate
 * priority guard, the org delete guard and switching the warehouse set-up mode.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormHost;
import kd.bos.host.Host;

/** The inventory supply policy form (sbs_invsupplypolicy) with InvSupplyPolicyEditPlugin, through the form host. */
class InvSupplyPolicyEditPluginTest {

    @BeforeEach
    void data() {
        Host.reset();
        Host.load("data/balanceinv.json");
    }

    /**
     * Primary key of a reference value, or null for an empty field.
     */
    private static Object id(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    /**
     * The F7 list filter as text, e.g. "id not in [1]", so a test can check what the picker offers
     * before picking.
     */
    private static String filter(FormHost form, String field, int row) {
        return String.valueOf(form.f7(field, row).getListFilterParameter().getFilter());
    }

    @Test
    void newPolicyIsEditedAndSaved() {
        FormHost form = Host.openForm("sbs_invsupplypolicy");
        // The delete button stays hidden until the policy is saved.
        assertFalse(form.isVisible("bar_delete"));
        int org = form.addRow("orgentity");
        form.f7("invorg", org);
        form.pick(1L).setValue("priority", 1, org);
        int org2 = form.addRow("orgentity");
        // The second org row's list leaves out org 1, already used.
        assertEquals("id not in [1]", filter(form, "invorg", org2));
        form.pick(2L).setValue("priority", 2, org2);

        int wh = form.addRow("warehouseentry");
        // Warehouse orgs are limited to the orgs in the org entry.
        assertEquals("id in [1, 2]", filter(form, "warehouseinvorg", wh));
        form.pick(1L);
        assertEquals("id in [21, 22]", filter(form, "warehouse", wh));   // started for org 1 (not 23)
        form.pick(22L);
        // Picking warehouse 22 fills its address from the warehouse record.
        assertEquals("dock 2", form.getValue("warehouseaddr", wh));
        // Enabled state is read per cell as field#row; row 0 has a specific warehouse, so location
        // is open.
        assertTrue(form.isEnabled("location#0"));
        form.f7("location", wh);
        form.pick(31L).setValue("supplypriority", 1, wh);

        int wh2 = form.addRow("warehouseentry");   // takes org and warehouse of the row above
        assertEquals(1L, id(form.getValue("warehouseinvorg", wh2)));
        assertEquals(22L, id(form.getValue("warehouse", wh2)));
        // The copied warehouse's location list is only 32.
        assertEquals("id in [32]", filter(form, "location", wh2));
        // Ticking all locations locks the location cell on that row.
        form.setValue("isalllocation", true, wh2).setValue("supplypriority", 2, wh2);
        assertFalse(form.isEnabled("location#1"));

        int st = form.addRow("invstatusentry");
        form.f7("invstatus", st);
        form.pick(51L).setValue("isstatuscal", true, st).setValue("invstatuspriority", 1, st);
        form.f7("invtype", form.addRow("invtypeentry"));
        form.pick(41L).setValue("number", "P-NEW");

        assertTrue(form.operate("save").isSuccess(), form.messages().toString());
        assertTrue(form.isVisible("bar_delete"));
        form.setValue("isstatuscal", false, st);   // the save check runs on the form's data
        // Unticking status calculation clears the status priority, so the second save fails on the
        // required-priority message.
        assertNull(form.getValue("invstatuspriority", st));
        assertFalse(form.operate("save").isSuccess());
        assertTrue(form.messages().get(0).contains("供货优先级为必填"), form.messages().toString());
    }

    @Test
    void duplicatePriorityUsedOrgAndAllWarehousesAreGuarded() {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("sbs_invsupplypolicy");
        show.setPkId(100L);
        show.setStatus(OperationStatus.EDIT);
        FormHost form = Host.openForm(show);
        assertFalse(form.isEnabled("location#0"));   // plain warehouse
        assertFalse(form.isEnabled("location#2"));   // all locations

        // Priority 2 is already taken on another row, so the value reverts to 1 with the duplicate
        // prompt.
        form.setValue("supplypriority", 2, 0);
        assertEquals(1, form.getValue("supplypriority", 0));
        assertEquals(List.of("供货优先级重复，请重新输入。"), form.notifications());

        // Deleting both org rows is refused because org one has warehouse rows, and no row is
        // removed; row 1 alone deletes.
        form.selectRows("orgentity", 0, 1);
        assertFalse(form.operate("deleteorgentry").isSuccess());
        assertTrue(form.notifications().get(1).startsWith("第1行的库存组织“org one”设置了仓库分录行"));
        assertEquals(2, form.entry("orgentity").size());
        form.selectRows("orgentity", 1);
        assertTrue(form.operate("deleteorgentry").isSuccess());
        assertEquals(1, form.entry("orgentity").size());

        // Switching to mode "1" asks first; Cancel keeps mode "2" and its 3 warehouse rows.
        form.setValue("warehousesetup", "1").answer(MessageBoxResult.Cancel);
        assertEquals("2", form.getValue("warehousesetup"));
        assertEquals(3, form.entry("warehouseentry").size());
        // Mode "3" needs no confirmation and clears the supply priority on all 3 rows.
        form.setValue("warehousesetup", "3");
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(form.getValue("supplypriority", 0),
            form.getValue("supplypriority", 1), form.getValue("supplypriority", 2)));
        // Mode "1" with Yes removes every warehouse row and locks addsetup.
        form.setValue("warehousesetup", "1").answer(MessageBoxResult.Yes);
        assertEquals(0, form.entry("warehouseentry").size());
        assertFalse(form.isEnabled("addsetup"));
    }
}
