// Stand-in for the host platform (kd.bos): a named piece of metadata.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
