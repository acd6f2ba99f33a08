// Stand-in of the platform's DataSet: rows kept in memory; reading consumes them, copy() replays them,
// and filter/select/addField/groupBy/orderBy/distinct/union/join run their expressions through H2.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.AlgoSql;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int position;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(position++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows.subList(position, rows.size())));
    }

    @Override
    public void close() {
        position = rows.size();
    }

    /** The rows not yet read, consuming them. */
    public List<Object[]> take() {
        List<Object[]> left = new ArrayList<>(rows.subList(position, rows.size()));
        position = rows.size();
        return left;
    }

    private DataSet sql(String sql) {
        Map<String, DataSet> tables = new LinkedHashMap<>();
        tables.put("t", this);
        return AlgoSql.run(tables, sql);
    }

    public DataSet filter(String expr) {
        return sql("SELECT * FROM t WHERE " + expr);
    }

    public DataSet select(String exprs) {
        return sql("SELECT " + exprs + " FROM t");
    }

    public DataSet select(String[] exprs) {
        return select(String.join(",", exprs));
    }

    public DataSet addField(String expr, String alias) {
        return sql("SELECT t.*, " + expr + " AS " + alias + " FROM t");
    }

    public DataSet orderBy(String[] fields) {
        return sql("SELECT * FROM t ORDER BY " + String.join(",", fields));
    }

    public DataSet union(DataSet other) {
        Map<String, DataSet> tables = new LinkedHashMap<>();
        tables.put("t", this);
        tables.put("u", other);
        return AlgoSql.run(tables, "SELECT * FROM t UNION ALL SELECT * FROM u");
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    public int count(String field, boolean distinct) {
        DataSet result = sql("SELECT COUNT(" + (distinct ? "DISTINCT " : "") + field + ") AS cnt FROM t");
        return result.next().getInteger("cnt");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] row : rows.subList(position, rows.size())) {
            sb.append('\n').append(Arrays.toString(row));
        }
        return sb.toString();
    }
}
