// Stand-in for the host platform (kd.bos): a reference whose entity is named by the value of another field of the row.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject dataEntity) {
        return dataEntity.getString(typePropName);
    }
}
