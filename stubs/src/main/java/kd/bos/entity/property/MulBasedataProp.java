// Stand-in for the host platform (kd.bos): a field referring to several base data rows; each row of its collection holds one in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
    }

    @Override
    protected DynamicObject toRow(Object value) {
        DynamicObject row = new DynamicObject(getDynamicCollectionItemPropertyType());
        row.set("fbasedataid", value);
        return row;
    }
}
