// Stand-in of the platform's MulBasedataProp: a field holding several base-data records, kept as rows (table
// "<header table>_<key>") whose "fbasedataid" refers to the records. Setting it with ids (or rows) makes new rows.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp(String name, EntryType itemType) {
        super(name, itemType);
    }

    /** New rows for the value: a collection or array of ids, records or rows. */
    public DynamicObjectCollection toRows(Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType());
        Collection<?> items = value == null ? java.util.Collections.emptyList()
            : value instanceof Collection ? (Collection<?>) value
            : value.getClass().isArray() ? Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value);
        for (Object item : items) {
            Object ref = item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == getItemType()
                ? ((DynamicObject) item).get("fbasedataid") : item;
            rows.addNew().set("fbasedataid", ref);
        }
        return rows;
    }
}
