// Stand-in of the Kingdee platform (kd.bos): base of an operation's validators; errors are collected per data row.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final ValidateResult validateResult = new ValidateResult();
    private String operateKey;

    public abstract void validate();

    /** The fields the validator needs loaded (the store keeps whole rows). */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), message, dataEntity));
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
