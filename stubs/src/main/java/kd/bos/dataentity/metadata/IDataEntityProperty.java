// Stand-in of the platform's IDataEntityProperty: a field of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    boolean isEnableNull();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
