/*
 * Derives a main-file status code from the source bill's inventory direction and four counters,
 * reading null counters as 0.
 */
package kd.scmc.sbs.business.sn.mainfile;

/**
 * 序列号档案状态计算：由来源单据库存方向和四个计数器得出状态
 * A-待入库 B-在库 C-待出库 D-出库 E-调拨在途
 */
public class SNMainFileStatusCalHelper {

    /**
     * 计算序列号状态：调拨签出多于调拨新增为调拨在途；库存新增多于签出为在库；
     * 发生过出入库而不在库为出库；未发生任何出入库时，入库方向为待入库，其余为待出库
     */
    public static String calMainFileStatus(String sbillinvfluctuation, Integer incInvCounter, Integer subInvCounter,
        Integer transIncCounter, Integer transSubCounter) {
        int inc = value(incInvCounter), sub = value(subInvCounter), traInc = value(transIncCounter),
            traSub = value(transSubCounter);
        // Checks run in priority order, so traSub 1 and traInc 0 give E even when inc is greater
        // than sub.
        if (traSub > traInc) {
            return "E";
        }
        if (inc > sub) {
            return "B";
        }
        // Equal nonzero counters, such as inc 1 and sub 1, mean the item came in and went out
        // again, which gives D.
        if (inc != 0 || sub != 0) {
            return "D";
        }
        // Only direction "1" counts as inflow; null or any other value gives C.
        return "1".equals(sbillinvfluctuation) ? "A" : "C";
    }

    /**
     * 同calMainFileStatus：状态由入参直接算出，比缓存的键还便宜，不另缓存
     */
    public String calMainFileStatusWithCache(String sbillinvfluctuation, Integer incInvCounter, Integer subInvCounter,
        Integer transIncCounter, Integer transSubCounter) {
        return calMainFileStatus(sbillinvfluctuation, incInvCounter, subInvCounter, transIncCounter, transSubCounter);
    }

    private static int value(Integer counter) {
        return counter == null ? 0 : counter;
    }
}
