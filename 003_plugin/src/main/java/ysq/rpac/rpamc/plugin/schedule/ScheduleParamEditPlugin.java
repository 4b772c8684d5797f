/*
 * Handles the OK button of a file-upload dialog. On click it passes the first uploaded
 * attachment's data map back to the parent form, tagged with the ysq_file_upload_button value the
 * parent supplied, and then closes the dialog.
 */
package ysq.rpac.rpamc.plugin.schedule;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ScheduleParamEditPlugin extends AbstractFormPlugin implements ClickListener {

    private static String keyYsqBinSave = "btnok";
    public final static String YSQ_FILE_UPLOAD = "ysq_file_upload";
    public final static String YSQ_FILE_UPLOAD_BUTTON = "ysq_file_upload_button";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The btnok control is cast to Button and registers this plugin as its click listener, so
        // clicks on it reach the click method below.
        Button button = (Button) this.getView().getControl(keyYsqBinSave);
        button.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, keyYsqBinSave)) {
            AttachmentPanel panel = (AttachmentPanel) getControl(YSQ_FILE_UPLOAD);
            List<Map<String, Object>> files = panel.getAttachmentData();
            // Only the first attachment is returned and any others are ignored. With no files,
            // nothing is returned to the parent.
            if (files != null && files.size() > 0) {
                Map<String, Object> map = files.get(0);
                map.put(YSQ_FILE_UPLOAD_BUTTON,
                        this.getView().getFormShowParameter().getCustomParam(YSQ_FILE_UPLOAD_BUTTON));
                //传回数据
                this.getView().returnDataToParent(map);
            }
        }
        // The dialog closes after every click this listener receives, whether or not data was
        // returned.
        this.getView().close();
    }


}
