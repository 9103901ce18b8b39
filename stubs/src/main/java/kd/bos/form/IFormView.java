// Stand-in of the Kingdee platform (kd.bos): what a plug-in sees of its form.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or locks fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void showTipNotification(String message);

    void showTipNotification(String message, int millis);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int millis);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames);

    void showLoading(LocaleString text);

    void hideLoading();

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int millis);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
