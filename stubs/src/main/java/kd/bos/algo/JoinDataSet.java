// Stand-in of the platform's JoinDataSet: joins two DataSets on equal keys; select names fields of
// both sides (the left side wins a name clash) and finish() materialises the result through H2.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.AlgoSql;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> on = new ArrayList<>();
    private final List<String> select = new ArrayList<>();
    private JoinHint hint;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add("l." + AlgoSql.column(leftField) + " = r." + AlgoSql.column(rightField));
        return this;
    }

    public JoinDataSet select(String[] fields) {
        select.addAll(Arrays.asList(fields));
        return this;
    }

    /**
     * Unlike the platform, which reads each list from its own side, both lists here name columns
     * of the joined result, so a right field whose name the left also has gives the left's value.
     */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        select.addAll(Arrays.asList(leftFields));
        select.addAll(Arrays.asList(rightFields));
        return this;
    }

    public JoinDataSet hint(JoinHint hint) {
        this.hint = hint;
        return this;
    }

    public DataSet finish() {
        List<String> cols = new ArrayList<>();
        cols.add("l.*");
        for (Field f : right.getRowMeta().getFields()) {
            if (left.getRowMeta().getFieldIndex(f.getName()) < 0) {
                String col = "r." + AlgoSql.column(f.getName());
                boolean zero = hint != null && hint.isNullAsZero() && Number.class.isAssignableFrom(f.getDataType().getJavaType());
                cols.add(zero ? "COALESCE(" + col + ", 0) AS " + AlgoSql.column(f.getName()) : col);
            }
        }
        String joined = "SELECT " + String.join(",", cols) + " FROM l " + (type == JoinType.LEFT ? "LEFT JOIN" : "INNER JOIN")
                + " r ON " + (on.isEmpty() ? "1=1" : String.join(" AND ", on));
        Map<String, DataSet> tables = new LinkedHashMap<>();
        tables.put("l", left);
        tables.put("r", right);
        String fields = select.isEmpty() ? "*" : String.join(",", select);
        return AlgoSql.run(tables, "SELECT " + fields + " FROM (" + joined + ") j");
    }
}
