/*
 * A deprecated form plugin that registers itself as operation-click and upload listener on one
 * attachment panel. Its overridden handlers add nothing beyond the superclass calls.
 */
package ysq.rpac.rpamc.plugin.app;

import java.util.EventObject;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 已弃用
 */
@Deprecated
public class AppScheduleFileUploadPlugin extends AbstractFormPlugin implements AttachmentOperaClickListener, UploadListener {
    private static Log log = LogFactory.getLog(AppScheduleFileUploadPlugin.class);
    public AppScheduleFileUploadPlugin() {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    @Override
    public void registerListener(EventObject e) {
        // The control is cast directly, so ysq_attachmentpanelap1 must be an AttachmentPanel on
        // the form, or a ClassCastException is thrown.
        AttachmentPanel panel = (AttachmentPanel) this.getControl("ysq_attachmentpanelap1");
        panel.addOperaClickListener(this);
        panel.addUploadListener(this);


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
