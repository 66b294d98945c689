/*
 * Host platform stand-in (kd.bos): base of a validator that the operation engine runs before the transaction.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities;
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();

    /** Called by the operation engine before {@link #validate()}. */
    public void initialize(String entityKey, String operateKey, OperateOption option,
        ExtendedDataEntity[] dataEntities, ValidateContext validateContext) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateContext = validateContext;
        validateContext.getValidateResults().getValidateErrors().add(validateResult);
    }

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Warning);
    }

    private void addMessage(ExtendedDataEntity data, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level, data.getBillPkId());
        info.setMessage(message);
        info.setDataEntityIndex(data.getDataEntityIndex());
        validateResult.getAllErrorInfo().add(info);
    }
}
