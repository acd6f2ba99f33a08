/*
 * Exposes the entity key of the real-time inventory balance table through a static getter.
 */
package kd.scmc.sbs.common.pagemodel;

/**
 * 即时库存
 */
public class ImInvacc {

    private static final String BAL_TB = "im_inv_realbalance";

    /**
     * 即时库存余额表的实体编码
     */
    public static String getBalTb() {
        return BAL_TB;
    }
}
