// Stand-in for the host platform (kd.bos): a unit of measure field (a reference to bd_measureunits).
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {

    public UnitProp() {
        setBaseEntityId("bd_measureunits");
    }
}
