// Stand-in of the platform's EntryProp: an entry (collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        setName(name);
        setPropertyType(DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    /** The entry's name (its row type's display name). */
    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return itemType.getDisplayName();
    }

    public EntryType getItemType() {
        return itemType;
    }
}
