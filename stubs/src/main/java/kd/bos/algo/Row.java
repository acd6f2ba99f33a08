// Stand-in of the platform's Row: one row of a DataSet, read by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.host.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("No field " + name);
        }
        return values[i];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Integer getInteger(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? null : v.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }
}
