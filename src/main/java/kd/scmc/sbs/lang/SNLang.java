package kd.scmc.sbs.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 序列号的提示文本
 */
public class SNLang {

    public static String plsSelectSnMainFile() {
        return ResManager.loadKDString("请选择序列号主档。", "SNLang_0", "scmc-sbs-form");
    }
}
