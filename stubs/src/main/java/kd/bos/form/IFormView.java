// Stand-in of the Kingdee platform (kd.bos): what a plug-in sees of its form.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
