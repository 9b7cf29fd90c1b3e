// Stand-in for the host platform (kd.bos): the type of a bill's header or of one of its entries, read from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private int defaultRows;

    public EntityType(String name) {
        super(name);
    }

    /** The rows an entry has on a new bill (metadata "rows"). */
    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }
}
