/*
 * Hands out global long ids through DB.genLongId under one fixed table key.
 */
package kd.scmc.sbs.common.util;

import kd.bos.db.DB;

/**
 * 全局id生成器：预取的id用完时逐个补充
 */
public class IDGenerator {
    private static final String TABLE = "t_sbs_globalid";

    public long getGlobalId() {
        return DB.genLongId(TABLE);
    }
}
