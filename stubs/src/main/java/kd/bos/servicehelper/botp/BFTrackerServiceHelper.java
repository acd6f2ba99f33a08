// Stand-in of the platform's BFTrackerServiceHelper: follows the link data (entity botp_link: target bill row
// tbillentity/tbillid/tentryid made from source row sbillentity/sbillid/sentryid) up to the source rows.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    private static final String LINK = "botp_link";

    /** One node per given entry that was made from another row. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] entryIds) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (Long entryId : entryIds) {
            DynamicObjectCollection links = links(entity, "tentryid", entryId);
            if (!links.isEmpty()) {
                BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(entity, links.get(0).getLong("tbillid"), entryId));
                addSources(node, links);
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** One node per given bill, whose sources are those of all its rows. */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entity, Long[] billIds, boolean flag) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (Long billId : billIds) {
            BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(entity, billId, 0L));
            addSources(node, links(entity, "tbillid", billId));
            nodes.put(billId, node);
        }
        return nodes;
    }

    private static DynamicObjectCollection links(String entity, String idField, Long id) {
        QFilter fs = new QFilter("tbillentity", "=", entity).and(idField, "=", id);
        return QueryServiceHelper.query(LINK, "tbillid,tentryid,sbillentity,sbillid,sentryid", fs.toArray());
    }

    private static void addSources(BFRowLinkUpNode node, DynamicObjectCollection links) {
        for (DynamicObject link : links) {
            String entity = link.getString("sbillentity");
            BFRowLinkUpNode source = new BFRowLinkUpNode(new BFRowId(entity, link.getLong("sbillid"), link.getLong("sentryid")));
            addSources(source, links(entity, "tentryid", link.getLong("sentryid")));
            node.getSourceNodes().add(source);
        }
    }

    /** loadLinkUpNodes for the given entries of the given bills (the option is not used here). */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        return loadLinkUpNodes(entity, entryKey, entryIds);
    }

    /** The direct source rows of each bill's rows, by bill id; bills made from nothing are left out. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> map = new LinkedHashMap<>();
        for (Long billId : billIds) {
            List<BFRow> rows = sourceRows(entity, links(entity, "tbillid", billId));
            if (!rows.isEmpty()) {
                map.put(billId, rows);
            }
        }
        return map;
    }

    /** The direct source rows of the given entries. */
    public static List<BFRow> loadSourceRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        List<BFRow> rows = new ArrayList<>();
        for (Long entryId : entryIds) {
            rows.addAll(sourceRows(entity, links(entity, "tentryid", entryId)));
        }
        return rows;
    }

    private static List<BFRow> sourceRows(String entity, DynamicObjectCollection links) {
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject link : links) {
            rows.add(new BFRow(new BFRowId(entity, link.getLong("tbillid"), link.getLong("tentryid")),
                    new BFRowId(link.getString("sbillentity"), link.getLong("sbillid"), link.getLong("sentryid"))));
        }
        return rows;
    }
}
