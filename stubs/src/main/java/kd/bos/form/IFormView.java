// Stand-in for the host platform: a form as plug-ins see it.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    IFormView getParentView();

    Object getEntityId();

    Object getRootControl();

    IPageCache getPageCache();

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonTexts);

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operationKey);

    void returnDataToParent(Object data);

    void close();

    void openUrl(String url);

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setFormTitle(LocaleString title);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void createControlIndex(List<Control> controls);

    void addCustomControls(String... keys);

    void sendFormAction(IFormView view);
}
