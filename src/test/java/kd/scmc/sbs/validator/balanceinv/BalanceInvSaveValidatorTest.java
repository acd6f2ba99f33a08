/*
 * Saves sbs_invsupplypolicy and sbs_supplyrelation records from data/balanceinv.json through the
 * host's save operation and checks the validators' messages against expected fragments. Records
 * 100 and 200 are the valid cases and must give no message. Records 101 to 104 each break several
 * policy rules at once, and because the fragments are matched by position they fix the order of
 * the messages: organisation rows first, then warehouse rows, then stock status and stock type
 * rows.
 */
package kd.scmc.sbs.validator.balanceinv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The save checks of the inventory supply policy and the supply relation, run as a list page runs them. */
class BalanceInvSaveValidatorTest {

    /**
     * Each test starts from a reset host with the same data, so a save in one test cannot change
     * what another test sees.
     */
    @BeforeEach
    void data() {
        Host.reset();
        Host.load("data/balanceinv.json");
    }

    /**
     * Runs save on the stored record of the entity and keeps only its messages, so a save that
     * passes every check shows as an empty list.
     */
    private static List<String> save(String entity, long id) {
        return Host.operate(entity, "save", id).getMessages();
    }

    /**
     * Needs exactly as many messages as fragments, and the i-th message must contain the i-th
     * fragment: fragments {a, b} against messages [xa, yb] pass, but [yb, xa] fail on order and
     * [xa] fails on count.
     */
    private static void assertMessages(List<String> messages, String... fragments) {
        assertEquals(fragments.length, messages.size(), messages.toString());
        for (int i = 0; i < fragments.length; i++) {
            assertTrue(messages.get(i).contains(fragments[i]), messages.get(i) + " lacks " + fragments[i]);
        }
    }

    @Test
    void invSupplyPolicySave() {
        assertTrue(save("sbs_invsupplypolicy", 100).isEmpty());

        assertMessages(save("sbs_invsupplypolicy", 101),
                "组织设置第1行“库存组织”为必填", "组织设置第2行“供货优先级”为必填", "组织设置第4行“库存组织”重复",
                "组织设置分录第4行“供货优先级”重复",
                "第1行：库存组织", "第1行的仓库", "第1行的供货优先级", "第13行：供货优先级重复",
                "仓库设置第2行“库存组织”必须为组织设置页签中",
                "第3行，仓库“idle wh”不是库存组织“org one”下启用库存的仓库", "第4行，仓库“plain wh”未启用仓位管理，不能开启全部仓位",
                "第5行，仓库“plain wh”未启用仓位管理，不能维护仓位", "第6行，开启全部仓位时", "第7行的仓位",
                "第9行，库存组织+仓库组合重复", "第11行，库存组织+仓库+仓位组合重复", "第12行，仓位“loc three”不是仓库“located wh”关联的仓位",
                "库存状态设置第1行库存状态为必填", "第3行“库存状态”重复", "第3行“供货优先级”重复", "第4行供货优先级为必填",
                "库存类型设置分录第1行库存类型为必填", "第3行库存类型重复");

        // An all-warehouses policy that still has warehouse entries breaks one rule, and the empty
        // stock status and stock type sections each add a message of their own.
        assertMessages(save("sbs_invsupplypolicy", 102), "全部仓库时，分录不允许有值", "库存状态设置必须有一行", "库存类型设置必须有一行");
        // The same rule is checked from both sides: warehouses that take part in the calculation
        // need at least one entry (103), and so do warehouses that do not (104).
        assertMessages(save("sbs_invsupplypolicy", 103), "参与运算仓库时，必须有一行分录");
        assertMessages(save("sbs_invsupplypolicy", 104), "不参与运算仓库时，必须有一行分录");
    }

    @Test
    void supplyRelationSave() {
        // Record 201 is compared as a set, so its three messages may come in any order, but no
        // other message may appear.
        assertTrue(save("sbs_supplyrelation", 200).isEmpty());

        // each duplicated organisation names only its own rows
        assertEquals(new HashSet<>(Arrays.asList("第1、2行的供应优先级不能相同。", "第1行、第2行供应组织相同,不允许重复。",
                "第3行、第4行供应组织相同,不允许重复。")), new HashSet<>(save("sbs_supplyrelation", 201)));
    }
}
