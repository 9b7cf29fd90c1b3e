// Stand-in for the host platform (kd.bos): an organisation field (a reference to bos_org).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    public OrgProp() {
        setBaseEntityId("bos_org");
    }
}
