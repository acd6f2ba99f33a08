/*
 * Links the five serial-number status assistant-data records, by id and by number, to the
 * single-letter main-file status codes; transferSnStatus converts a number to its code.
 */
package kd.scmc.sbs.common.consts;

/**
 * 序列号状态辅助资料：资料的id、编码，及其对应的序列号主档状态（t_bd_snmainfile.fsnstatus）
 */
public class SNMainFileStatusAssistantConsts {
    /** 待入库 A */
    public static final Long SN_STATUS_PENDING_IN_INV_ID = 1401450010365297664L;
    /** 在库 B */
    public static final Long SN_STATUS_IN_INV_ID = 1401450010365297665L;
    /** 待出库 C */
    public static final Long SN_STATUS_PENDING_OUT_INV_ID = 1401450010365297666L;
    /** 出库 D */
    public static final Long SN_STATUS_OUT_INV_ID = 1401450010365297667L;
    /** 调拨出库 E */
    public static final Long SN_STATUS_TRANS_OUT_INV_ID = 1401450010365297668L;

    public static final String SN_STATUS_PENDING_IN_INV_NUMBER = "SNSTATUS01";
    public static final String SN_STATUS_IN_INV_NUMBER = "SNSTATUS02";
    public static final String SN_STATUS_PENDING_OUT_INV_NUMBER = "SNSTATUS03";
    public static final String SN_STATUS_OUT_INV_NUMBER = "SNSTATUS04";
    public static final String SN_STATUS_TRANS_OUT_INV_NUMBER = "SNSTATUS05";

    /**
     * 状态资料编码转为主档状态，未知编码返回null
     */
    public static String transferSnStatus(String number) {
        // Null is checked first because a switch on a null String throws NullPointerException.
        if (number == null) {
            return null;
        }
        // The case labels must stay compile-time String constants for this switch to compile; for
        // example, "SNSTATUS03" gives C.
        switch (number) {
            case SN_STATUS_PENDING_IN_INV_NUMBER:
                return "A";
            case SN_STATUS_IN_INV_NUMBER:
                return "B";
            case SN_STATUS_PENDING_OUT_INV_NUMBER:
                return "C";
            case SN_STATUS_OUT_INV_NUMBER:
                return "D";
            case SN_STATUS_TRANS_OUT_INV_NUMBER:
                return "E";
            default:
                return null;
        }
    }
}
