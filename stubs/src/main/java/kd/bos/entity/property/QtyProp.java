// Stand-in for the host platform (kd.bos): a quantity field, with the unit field it is counted in.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private String relatedUnit;

    public String getRelatedUnit() {
        return relatedUnit;
    }

    public void setRelatedUnit(String relatedUnit) {
        this.relatedUnit = relatedUnit;
    }
}
