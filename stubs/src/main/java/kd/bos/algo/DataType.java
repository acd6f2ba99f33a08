// Stand-in of the platform's DataType: the type of a DataSet field.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType {
    public static final DataType LongType = new DataType(Long.class, "BIGINT");
    public static final DataType IntegerType = new DataType(Integer.class, "INT");
    public static final DataType StringType = new DataType(String.class, "VARCHAR");
    public static final DataType BooleanType = new DataType(Boolean.class, "BOOLEAN");
    public static final DataType BigDecimalType = new DataType(BigDecimal.class, "DECIMAL(38,10)");
    public static final DataType DateType = new DataType(Date.class, "TIMESTAMP");
    public static final DataType AnyType = new DataType(Object.class, "VARCHAR");

    private final Class<?> javaType;
    private final String sqlType;

    private DataType(Class<?> javaType, String sqlType) {
        this.javaType = javaType;
        this.sqlType = sqlType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public String getSqlType() {
        return sqlType;
    }

    /** The type of a Java class, AnyType where none fits. */
    public static DataType of(Class<?> c) {
        for (DataType t : new DataType[]{LongType, IntegerType, StringType, BooleanType, BigDecimalType, DateType}) {
            if (t.javaType.isAssignableFrom(c)) {
                return t;
            }
        }
        if (c == Short.class || c == Byte.class) {
            return IntegerType;
        }
        if (Number.class.isAssignableFrom(c)) {
            return BigDecimalType;
        }
        return AnyType;
    }
}
