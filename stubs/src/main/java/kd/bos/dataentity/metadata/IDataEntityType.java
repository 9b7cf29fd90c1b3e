// Stand-in for the host platform (kd.bos): the type of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityType extends IMetadata {
    /** The entity this one extends; an entity that extends none is its own. */
    default String getExtendName() {
        return getName();
    }
}
