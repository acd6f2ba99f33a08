// Stand-in of the platform's SqlParameter: a value bound to a SQL statement with its JDBC type.
package kd.bos.dataentity;

public class SqlParameter {
    private final int dbType;
    private final Object value;

    public SqlParameter(int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
