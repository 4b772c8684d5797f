/*
 * Warns the user, while files are still uploading into the attachment panel, when a chosen file
 * name already exists in the shared file store. It does not block the upload. registerListener
 * attaches this plugin to the panel, upload reads the names from the event's entries, and
 * checkFileRepeat asks ShareFileServiceHelper about each name and joins the matches into one
 * quoted string.
 */
package ysq.rpac.rpamc.plugin.file;

import java.util.EventObject;
import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.MapUtils;

import ysq.rpac.rpamc.common.servicehelper.ShareFileServiceHelper;
import ysq.rpac.rpamc.common.utils.StringUtil;

public class ShareFileUploadEditPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener {
    private static Log log = LogFactory.getLog(ShareFileUploadEditPlugin.class);
    private static final String KEY_YSQ_ATTACHMENTPANELAP = "ysq_attachmentpanelap";

    @Override
    public void registerListener(EventObject e) {
        AttachmentPanel panel = this.getView().getControl(KEY_YSQ_ATTACHMENTPANELAP);
        // Registering on the panel is what makes the platform call upload for this view.
        panel.addMarkListener(this);
        panel.addUploadListener(this);
    }
    /**
     * 文件上传过程中触发
     *
     * @param evt
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        String repeatFileNames = checkFileRepeat(urls);
        // A blank result means no name matched; the event is not cancelled, so the upload goes on
        // either way.
        if(StringUtil.isNotBlank(repeatFileNames)) {
            this.getView().showTipNotification(repeatFileNames + "文件名称已存在，请修改后再上传，否则会自动保存为副本文件。");
        }
    }

    /**
     * 文件名是否重复
     * @param urls
     * @return
     */
    private String checkFileRepeat(Object[] urls) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object url : urls){
            // Each upload entry is read as a map by its "name" key. A non-null lookup marks a
            // duplicate, so for a.txt and b.txt where only b.txt exists the result is "b.txt" in
            // quotes.
            LinkedHashMap linkedHashMap = (LinkedHashMap)url;
            String fileName=MapUtils.getString(linkedHashMap, "name");
            DynamicObject dynamicObject = ShareFileServiceHelper.duplicateFileName(fileName);
            if (dynamicObject!=null){
                stringBuilder.append("\"").append(fileName).append("\"");
            }
        }
        return stringBuilder.toString();
    }
}
