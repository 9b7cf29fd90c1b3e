// Stand-in for the host platform (kd.bos): the result of a push: the target bills made.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashSet;
import java.util.Set;

public class ConvertOperationResult {

    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private String targetBillFormId;
    private String targetEntityNumber;

    /** A new result carrying only the target bills (no source rows or messages). */
    public ConvertOperationResult createSimpleConvertOperationResult() {
        return new ConvertOperationResult();
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public String getTargetBillFormId() {
        return targetBillFormId;
    }

    public void setTargetBillFormId(String targetBillFormId) {
        this.targetBillFormId = targetBillFormId;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }
}
