// Stand-in for the host platform (kd.bos): a user field (a reference to bos_user).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    public UserProp() {
        setBaseEntityId("bos_user");
    }
}
