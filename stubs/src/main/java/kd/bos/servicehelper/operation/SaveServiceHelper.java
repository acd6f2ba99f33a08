// Stand-in of the platform's SaveServiceHelper: writes records to their tables; new ones get ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.get().save(obj);
        }
        return objects;
    }
}
