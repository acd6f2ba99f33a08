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
        return ResManager.loadKDString("序列号_{0}.xlsx", "SNLang_1", "scmc-sbs-form",
                new Object[] {new SimpleDateFormat("yyyyMMddHHmmss").format(date)});
    }
}
