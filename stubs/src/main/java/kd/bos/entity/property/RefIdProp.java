// Stand-in for the host platform (kd.bos): the id property of a reference ("org_id"), beside the reference "org" in its type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class RefIdProp extends BasedataProp {
    private final BasedataProp ref;

    public RefIdProp(String name, BasedataProp ref) {
        this.ref = ref;
        setName(name);
        setAlias(ref.getAlias());
        setOrdinal(ref.getOrdinal());
        setParent((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) ref.getParent());
        setBaseEntityId(ref.getBaseEntityId());
    }

    @Override
    public String getBaseEntityId(DynamicObject dataEntity) {
        return ref.getBaseEntityId(dataEntity);
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        return ref.getRefId(dataEntity);
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        ref.setValue(dataEntity, value);
    }
}
