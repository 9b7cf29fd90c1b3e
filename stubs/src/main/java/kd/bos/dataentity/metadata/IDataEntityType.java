// Stand-in for the host platform (kd.bos): the type of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityType extends IMetadata {
}
