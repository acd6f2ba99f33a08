/*
 * Supplies the localized prompt texts of the serial number forms, each loaded by resource id from
 * the scmc-sbs-form project in the current language.
 */
package kd.scmc.sbs.lang;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 序列号表单的提示语
 */
public class SNLang {

    public static String exportSuccess() {
        return ResManager.loadKDString("引出成功。", "SNLang_0", "scmc-sbs-form", new Object[0]);
    }

    /**
     * 引出文件名，含引出时间
     */
    public static String exportFileName(Date date) {
        // The pattern yields a 14-digit timestamp from year to second, so two exports within the
        // same second get the same name. A new SimpleDateFormat is made per call because that
        // class is not thread-safe.
        return ResManager.loadKDString("序列号_{0}.xlsx", "SNLang_1", "scmc-sbs-form",
                new Object[] {new SimpleDateFormat("yyyyMMddHHmmss").format(date)});
    }

    public static String importInfoIsEmpty() {
        return ResManager.loadKDString("导入的序列号信息为空，请上传数据文件后操作。", "SNLang_importInfoIsEmpty", "scmc-sbs-form");
    }

    public static String importSuccess() {
        return ResManager.loadKDString("序列号导入成功。", "SNLang_importSuccess", "scmc-sbs-form");
    }

    public static String theSNLine(Integer rowNum, String sn) {
        // {0} takes the row number and {1} the serial number.
        return ResManager.loadKDString("第{0}行序列号{1}", "SNLang_theSNLine", "scmc-sbs-form", rowNum, sn);
    }

    public static String hasRepeat() {
        return ResManager.loadKDString("在导入文件中重复，重复的序列号只导入一次。", "SNLang_hasRepeat", "scmc-sbs-form");
    }

    public static String prein() {
        return ResManager.loadKDString("引入模板_", "SNLang_prein", "scmc-sbs-form");
    }

    public static String plsSelectSnMainFile() {
        return ResManager.loadKDString("请选择序列号主档。", "SNLang_2", "scmc-sbs-form");
    }
}
