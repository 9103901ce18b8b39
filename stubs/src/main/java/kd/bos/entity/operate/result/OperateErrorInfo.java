// Stand-in of the Kingdee platform (kd.bos): one validator error, with the row it is about.
package kd.bos.entity.operate.result;

import kd.bos.entity.ExtendedDataEntity;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String message;
    private final ExtendedDataEntity dataEntity;

    public OperateErrorInfo(Object pkValue, String message, ExtendedDataEntity dataEntity) {
        this.pkValue = pkValue;
        this.message = message;
        this.dataEntity = dataEntity;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
