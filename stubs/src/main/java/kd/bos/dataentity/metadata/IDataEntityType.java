// Stand-in of the platform's IDataEntityType: an entity's type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    IDataEntityType getParent();
}
