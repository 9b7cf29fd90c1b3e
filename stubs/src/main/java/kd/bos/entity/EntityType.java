// Stand-in for the host platform (kd.bos): the type of a bill's header or of one of its entries, read from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }
}
