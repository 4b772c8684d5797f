// Stand-in for the host platform: the base of operation validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected String entityKey;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateContext validateContext;
    private final List<ValidateResult> errors = new ArrayList<>();

    public abstract void validate();

    /** Hands the validator its objects before validate() (called by the host). */
    public void initialize(String entityKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
        this.validateContext = new ValidateContext(entityKey);
        this.errors.clear();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new ValidateResult(entity, message));
    }

    public List<ValidateResult> getErrors() {
        return errors;
    }
}
