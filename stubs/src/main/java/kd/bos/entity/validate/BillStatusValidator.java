// Stand-in of the Kingdee platform (kd.bos): the bill-status check an operation's metadata configures: a bill under approval (billstatus B) is refused.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class BillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if ("B".equals(dataEntity.getDataEntity().getString("billstatus"))) {
                addErrorMessage(dataEntity, "单据" + dataEntity.getDataEntity().getString("billno") + "正在审批中，不能执行该操作");
            }
        }
    }
}
