// Stand-in for the host platform (kd.bos): an amount field, whose precision comes from a currency field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private String controlPropName;

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
