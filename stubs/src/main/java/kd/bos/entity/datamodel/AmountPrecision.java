// Stand-in for the host platform (kd.bos): a summed amount of a list column.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class AmountPrecision extends NumberPrecision {

    public AmountPrecision(BigDecimal value) {
        super(value);
    }
}
