// Stand-in for the host platform (kd.bos): a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode("###", message);
        this.args = new Object[0];
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    private static String format(String message, Object[] args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
