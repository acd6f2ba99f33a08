// Part of the platform stand-in: runs a DataSet operation as SQL in H2 over temporary tables.
package kd.bos.host;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * run loads each DataSet into a temporary H2 table, rewrites the SQL so dotted fields and Java
 * cast types fit H2, then read turns the result back into a DataSet; the names map gives read each
 * field's original name. The tables are dropped in finally, so they are also dropped after a
 * failing query.
 */
public final class AlgoSql {
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    private AlgoSql() {
    }

    /** The column a field is kept in: dots are not allowed in a plain column name. */
    public static String column(String field) {
        return field.replace(".", "__dot__");
    }

    /** Creates each DataSet as a temporary table under its given name, runs the SQL, drops the tables. */
    public static DataSet run(Map<String, DataSet> tables, String sql) {
        Store store = Store.get();
        Map<String, String> names = new HashMap<>();
        try {
            for (Map.Entry<String, DataSet> e : tables.entrySet()) {
                create(store, e.getKey(), e.getValue(), names);
            }
            try (Statement st = store.connection().createStatement(); ResultSet rs = st.executeQuery(rewrite(sql, names))) {
                return read(rs, names);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        } finally {
            for (String table : tables.keySet()) {
                store.update("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    private static void create(Store store, String table, DataSet ds, Map<String, String> names) throws SQLException {
        Field[] fields = ds.getRowMeta().getFields();
        List<Object[]> rows = ds.take();
        List<String> cols = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            names.put(column(fields[i].getName()).toUpperCase(), fields[i].getName());
            cols.add(column(fields[i].getName()) + " " + sqlType(fields[i].getDataType(), rows, i));
        }
        store.update("DROP TABLE IF EXISTS " + table);
        store.update("CREATE LOCAL TEMPORARY TABLE " + table + " (" + String.join(",", cols) + ")");
        if (fields.length == 0) {
            return;
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = store.connection().prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
            for (Object[] row : rows) {
                for (int i = 0; i < fields.length; i++) {
                    Object v = row[i];
                    if (v instanceof Date) {
                        v = new java.sql.Timestamp(((Date) v).getTime());
                    }
                    ps.setObject(i + 1, v);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static String sqlType(DataType type, List<Object[]> rows, int index) {
        if (type != DataType.AnyType) {
            return type.getSqlType();
        }
        for (Object[] row : rows) {
            // An AnyType column takes the SQL type of its first non-null value, or VARCHAR when
            // every value is null or there are no rows.
            if (row[index] != null) {
                return DataType.of(row[index].getClass()).getSqlType();
            }
        }
        return "VARCHAR";
    }

    private static String rewrite(String sql, Map<String, String> names) {
        Matcher m = WORD.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String word = m.group();
            String replacement = word;
            // A dotted word becomes its column only when a table has that field (a.b gives
            // a__dot__b); other new words are recorded as written, so read returns aliases in
            // their SQL case.
            if (word.contains(".") && names.containsKey(column(word).toUpperCase())) {
                replacement = column(word);
            } else if (!names.containsKey(word.toUpperCase())) {
                names.put(word.toUpperCase(), word);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString().replaceAll("(?i)\\bas\\s+Long\\b", "AS BIGINT").replaceAll("(?i)\\bas\\s+String\\b", "AS VARCHAR")
                .replaceAll("(?i)\\bas\\s+Integer\\b", "AS INT").replaceAll("(?i)\\bas\\s+BigDecimal\\b", "AS DECIMAL(38,10)");
    }

    /** Reads a result into a DataSet; labels not in names (upper-case column to field) are taken lower-case. */
    public static DataSet read(ResultSet rs, Map<String, String> names) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            String label = md.getColumnLabel(i + 1);
            String name = names.getOrDefault(label.toUpperCase(), label.toLowerCase()).replace("__dot__", ".");
            fields[i] = new Field(name, typeOf(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = value(rs.getObject(i + 1), fields[i].getDataType());
            }
            rows.add(row);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    private static Object value(Object v, DataType type) {
        if (v == null) {
            return null;
        }
        if (type == DataType.BigDecimalType) {
            return Values.toBigDecimal(v);
        }
        if (type == DataType.IntegerType && !(v instanceof Integer)) {
            return ((Number) v).intValue();
        }
        if (type == DataType.LongType) {
            return Values.toLong(v);
        }
        if (v instanceof java.sql.Timestamp) {
            return new Date(((java.sql.Timestamp) v).getTime());
        }
        return v;
    }
}
