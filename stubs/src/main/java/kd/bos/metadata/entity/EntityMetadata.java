// Stand-in of the platform's EntityMetadata: the designer metadata of an entity.
package kd.bos.metadata.entity;

public class EntityMetadata {
    private final MainEntity rootEntity;

    public EntityMetadata(MainEntity rootEntity) {
        this.rootEntity = rootEntity;
    }

    public MainEntity getRootEntity() {
        return rootEntity;
    }
}
