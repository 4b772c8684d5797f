/*
 * Warns the user on opening the home page when shared file storage is more than 80% used, and
 * offers a way to the file-cleaning list. beforeBindData reads used and total capacity from
 * ShareFileServiceHelper and, above the threshold, shows a confirm box tagged with
 * YSQ_CLOSEBACK_EXIT. confirmCallBack matches that tag and, when the user picks the clean-up
 * button, opens the cleaning list in a new main tab.
 */
package ysq.rpac.rpamc.plugin.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.servicehelper.ShareFileServiceHelper;
import ysq.rpac.rpamc.common.utils.KdPageUtils;

public class YsqHomePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(YsqHomePlugin.class);

    private static final String YSQ_CLOSEBACK_EXIT = "YSQ_CLOSEBACK_EXIT";

    /**
     * Form id of the list opened from the warning dialog.
     */
    private static String ysq_process_file_clean = "ysq_process_file_clean";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Long> licenseUseMap = ShareFileServiceHelper.getFileCapacity();
        Long used = licenseUseMap.get("used");
        Long total = licenseUseMap.get("total");
        // The threshold is compared in double arithmetic: with a total of 1000, any used value
        // above 800 shows the dialog.
        if(used > total * 0.8){
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(YSQ_CLOSEBACK_EXIT,this);//定义回调
            // The map relabels the dialog buttons by their numeric keys with the acknowledge and
            // clean-up captions; the empty link list adds no links.
            Map<Integer,String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(2, "我知道了");
            btnNameMaps.put(6, "前往清理");
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            ConfirmTypes confirmTypes = ConfirmTypes.Default;
            List<MessageBoxLink> msglinks = new ArrayList<>();
            // The percentage uses integer division and is truncated, so 857 used of 1000 displays
            // as 85%.
            getView().showConfirm("文件空间已使用 "+ (used * 100 / total) + "%，请及时进行清理。",msglinks,options,confirmTypes,confirmCallBackListener,btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(YSQ_CLOSEBACK_EXIT, callBackId)) {
            // 选择 “前往清理” 按钮传值为 MessageBoxResult.Yes
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                FormShowParameter formShowParameter = KdPageUtils.toListPage(ysq_process_file_clean, ShowType.MainNewTabPage,null);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, null)); // 设置关闭回调
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }
}
