// Stand-in for the host platform (kd.bos): the sum of a list column.
package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {

    private final String fieldName;
    private NumberPrecision numberPrecision;

    public SummaryResult(String fieldName, NumberPrecision numberPrecision) {
        this.fieldName = fieldName;
        this.numberPrecision = numberPrecision;
    }

    public String getFieldName() {
        return fieldName;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }
}
