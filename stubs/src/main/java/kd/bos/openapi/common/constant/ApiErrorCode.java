// Stand-in for the host platform: OpenAPI error codes (kd.bos.openapi.common.constant).
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {

    Data_NotFound("404", "Data not found");

    private final String code;
    private final String message;

    ApiErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
