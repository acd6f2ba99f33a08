package kd.scmc.sbs.common.util;

import java.util.Arrays;
import java.util.List;

/**
 * 查询字段等工具
 */
public class F7Utils {

    /**
     * 拼接查询字段，以逗号分隔
     */
    public static String getSelectCols(String... cols) {
        return getSelectCols(Arrays.asList(cols));
    }

    public static String getSelectCols(List<String> cols) {
        return String.join(",", cols);
    }
}
