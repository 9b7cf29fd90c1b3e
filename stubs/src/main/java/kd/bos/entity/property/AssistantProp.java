// Stand-in for the host platform (kd.bos): an assistant data field (a reference to bos_assistantdata_detail).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    public AssistantProp() {
        setBaseEntityId("bos_assistantdata_detail");
    }
}
