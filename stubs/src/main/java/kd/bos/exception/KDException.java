// Stand-in for the host platform: unchecked business exception (kd.bos.exception).
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
        this.args = new Object[0];
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String message = errorCode.getMessage();
        if (message != null && args != null && args.length > 0 && message.contains("{0}")) {
            try {
                return MessageFormat.format(message, args);
            } catch (IllegalArgumentException e) {
                return message;
            }
        }
        return message;
    }
}
