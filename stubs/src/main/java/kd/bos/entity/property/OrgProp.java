// Stand-in for the host platform (kd.bos): an organisation field (a reference to bos_org).
package kd.bos.entity.property;

import kd.bos.context.RequestContext;

public class OrgProp extends BasedataProp {

    public OrgProp() {
        setBaseEntityId("bos_org");
    }

    /** A default of "currentorg" is the current user's organisation (as the host's "current org" default). */
    @Override
    public Object createDefaultValue() {
        return "currentorg".equals(getDefValue()) ? RequestContext.get().getOrgId() : getDefValue();
    }
}
