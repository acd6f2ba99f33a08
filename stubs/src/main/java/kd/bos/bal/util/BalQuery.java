// Stand-in of the platform's BalQuery: which balance rows the bills' entries updated, from the balance update
// records (entity bal_updatedetail: balancetype, billtype, billid, entryid, balid) and the balance rows.
package kd.bos.bal.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalQuery {
    /** One row per balance row an entry of the bills updated: entryid, then the balance's columns cols. */
    public static DataSet getBalUpdatedInfo4SerialNo(String balancetype, String billtype, List<Object> billIds, List<String> cols) {
        Field[] fields = new Field[cols.size() + 1];
        fields[0] = new Field("entryid", DataType.LongType);
        List<Object[]> rows = new ArrayList<>();
        QFilter filter = new QFilter("balancetype", "=", balancetype).and("billtype", "=", billtype).and("billid", "in", billIds);
        for (DynamicObject update : QueryServiceHelper.query("bal_updatedetail", "entryid,balid", filter.toArray())) {
            DynamicObject bal = QueryServiceHelper.queryOne(balancetype, String.join(",", cols),
                    new QFilter("id", "=", update.getLong("balid")).toArray());
            if (bal == null) {
                continue;
            }
            Object[] row = new Object[fields.length];
            row[0] = update.getLong("entryid");
            for (int i = 0; i < cols.size(); i++) {
                row[i + 1] = bal.get(cols.get(i));
                if (fields[i + 1] == null) {
                    fields[i + 1] = new Field(cols.get(i), DataType.of(bal.getDynamicObjectType().getProperty(cols.get(i)).getPropertyType()));
                }
            }
            rows.add(row);
        }
        for (int i = 1; i < fields.length; i++) {
            if (fields[i] == null) {
                fields[i] = new Field(cols.get(i - 1), "id".equals(cols.get(i - 1)) ? DataType.LongType : DataType.BigDecimalType);
            }
        }
        return new DataSet(new RowMeta(fields), rows);
    }
}
