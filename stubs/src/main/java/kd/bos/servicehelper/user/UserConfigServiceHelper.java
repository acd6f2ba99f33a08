// Stand-in of the platform's UserConfigServiceHelper: a user's settings by key, kept in bos_usersetting.
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

public class UserConfigServiceHelper {
    private static final String TABLE = Store.get().requireEntity("bos_usersetting").getAlias();

    public static String getSetting(long userId, String key) {
        List<Map<String, Object>> rows = Store.get().select("SELECT fvalue FROM " + TABLE + " WHERE fuserid = ? AND fkey = ?", userId, key);
        return rows.isEmpty() ? null : (String) rows.get(0).get("fvalue");
    }

    public static void setSetting(long userId, String key, String value) {
        clearSetting(userId, key);
        Store.get().update("INSERT INTO " + TABLE + " (fid, fuserid, fkey, fvalue) VALUES (?, ?, ?, ?)",
            Store.get().nextId(), userId, key, value);
    }

    public static void clearSetting(long userId, String key) {
        Store.get().update("DELETE FROM " + TABLE + " WHERE fuserid = ? AND fkey = ?", userId, key);
    }
}
