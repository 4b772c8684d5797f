// Stand-in for the host platform: unchecked OpenAPI error (kd.bos.openapi.common.exception).
package kd.bos.openapi.common.exception;

import java.text.MessageFormat;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ApiErrorCode errorCode;

    public OpenApiException(ApiErrorCode errorCode, Object message, Object[] args) {
        super(format(errorCode, message, args));
        this.errorCode = errorCode;
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ApiErrorCode errorCode, Object message, Object[] args) {
        String text = message != null ? String.valueOf(message) : errorCode != null ? errorCode.getMessage() : null;
        if (text != null && args != null && args.length > 0) {
            return MessageFormat.format(text, args);
        }
        return text;
    }
}
