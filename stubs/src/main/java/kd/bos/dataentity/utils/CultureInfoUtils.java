// Stand-in of the platform's CultureInfoUtils: the default language id (the one language kept here).
package kd.bos.dataentity.utils;

public class CultureInfoUtils {
    public static String getDefaultLCId() {
        return "zh_CN";
    }
}
