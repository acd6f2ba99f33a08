// Stand-in of the platform's ConvertMetaServiceHelper: the table defines of bills in the link data.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

public class ConvertMetaServiceHelper {
    private static final List<String> TABLES = new ArrayList<>();

    /** The id of an entity's main table (registered on first use). */
    public static synchronized Long tableId(String entityNumber) {
        if (!TABLES.contains(entityNumber)) {
            TABLES.add(entityNumber);
        }
        return (long) TABLES.indexOf(entityNumber) + 1;
    }

    public static synchronized TableDefine loadTableDefine(Long tableId) {
        return new TableDefine(TABLES.get(tableId.intValue() - 1));
    }

    /** A bill's main table: the entity it belongs to. */
    public static class TableDefine {
        private final String entityKey;

        TableDefine(String entityKey) {
            this.entityKey = entityKey;
        }

        public String getEntityKey() {
            return entityKey;
        }
    }
}
