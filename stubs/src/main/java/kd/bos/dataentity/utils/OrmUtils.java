// Stand-in of the platform's OrmUtils: copies a record (with its entries, or only the header).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class OrmUtils {
    /** A copy of the record; onlyDbProperty is moot here, clearPrimaryKeyValue leaves the copies without ids. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (DynamicProperty p : source.getDynamicObjectType().propertyMap().values()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    copy.getDynamicObjectCollection(p.getName()).add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (p instanceof BasedataProp) {
                copy.set(p.getName() + "_id", source.get(p.getName() + "_id"));
            } else if (!(clearPrimaryKeyValue && p == source.getDynamicObjectType().getPrimaryKey())) {
                copy.set(p.getName(), source.get(p.getName()));
            }
        }
        return copy;
    }
}
