// Stand-in for the host platform (kd.bos): a user field (a reference to bos_user).
package kd.bos.entity.property;

import kd.bos.context.RequestContext;

public class UserProp extends BasedataProp {

    public UserProp() {
        setBaseEntityId("bos_user");
    }

    /** A default of "currentuser" is the current user (as the host's creator/handler default). */
    @Override
    public Object createDefaultValue() {
        return "currentuser".equals(getDefValue()) ? RequestContext.get().getCurrUserId() : getDefValue();
    }
}
