// Stand-in for the host platform: one validation error of an operation.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class ValidateResult {
    private final ExtendedDataEntity dataEntity;
    private final String message;

    public ValidateResult(ExtendedDataEntity dataEntity, String message) {
        this.dataEntity = dataEntity;
        this.message = message;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public String getMessage() {
        return message;
    }

    public Object getAllErrorInfo() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
