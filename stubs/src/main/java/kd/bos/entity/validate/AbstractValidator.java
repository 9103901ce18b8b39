// Stand-in of the Kingdee platform (kd.bos): base of an operation's validators; errors are collected per data row.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), message, dataEntity));
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
