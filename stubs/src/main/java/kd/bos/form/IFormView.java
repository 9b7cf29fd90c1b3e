// Stand-in for the host platform (kd.bos): the view of an open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T> T getControl(String key);

    Control getRootControl();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    Object getEntityId();

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, Object detail, MessageTypes type);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();
}
