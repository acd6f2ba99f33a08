// Stand-in of the platform's GroupbyDataSet: grouping with sums, run through H2 at finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.AlgoSql;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add("SUM(" + field + ") AS " + field);
        return this;
    }

    public DataSet finish() {
        List<String> select = new ArrayList<>();
        for (String f : fields) {
            select.add(f);
        }
        select.addAll(aggregates);
        Map<String, DataSet> tables = new LinkedHashMap<>();
        tables.put("t", source);
        return AlgoSql.run(tables, "SELECT " + String.join(",", select) + " FROM t GROUP BY " + String.join(",", fields));
    }
}
