// Stand-in of the platform's MainEntity: the root entity of designer metadata and its items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class MainEntity {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
