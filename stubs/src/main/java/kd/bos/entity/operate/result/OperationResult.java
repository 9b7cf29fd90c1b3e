// Stand-in for the host platform (kd.bos): the result of an operation: success, the ids done and the messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addError(String message) {
        success = false;
        errors.add(() -> message);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }
}
