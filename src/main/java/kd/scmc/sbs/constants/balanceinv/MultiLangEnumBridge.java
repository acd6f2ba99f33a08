package kd.scmc.sbs.constants.balanceinv;

import kd.bos.dataentity.resource.ResManager;

/**
 * A multi-language label of an enum item: keeps the text, its resource id and project, and loads
 * the text in the current language each time it is asked for.
 */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
