// Stand-in for the host platform (kd.bos): the rows of a multi base data field (each holds "fbasedataid").
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        super(type, parent);
    }
}
