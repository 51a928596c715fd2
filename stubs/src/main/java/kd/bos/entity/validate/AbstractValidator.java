/* Stand-in for the host platform (kd.bos): the base of an operation's validators. */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private ValidateContext validateContext;
    private ValidateResult validateResult;

    /**
     * Called by the operation before {@link #validate()}.
     */
    public void initialize(ValidateContext context, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.validateResult = new ValidateResult();
        context.getValidateResults().addResult(validateResult);
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /**
     * Operations here are started by the host, not from a list page.
     */
    public boolean isFromListPage() {
        return false;
    }

    public void addErrorMessage(ExtendedDataEntity data, String message) {
        addMessage(data, ErrorLevel.Error, message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity data, String message) {
        addMessage(data, ErrorLevel.FatalError, message);
    }

    public void addWarningMessage(ExtendedDataEntity data, String message) {
        addMessage(data, ErrorLevel.Warning, message);
    }

    private void addMessage(ExtendedDataEntity data, ErrorLevel level, String message) {
        validateResult.addErrorInfo(data, new OperateInfo(getClass().getSimpleName(), level, data.getDataEntity().getPkValue(), message));
    }
}
