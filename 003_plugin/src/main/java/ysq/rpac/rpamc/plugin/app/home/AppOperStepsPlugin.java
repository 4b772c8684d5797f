/*
 * Turns three labels on a home page into navigation links: the download label opens a fixed
 * external download address in the browser, the app label opens the ysq_app_mine list in a new
 * main tab, and the job label opens the ysq_rpa_job list in a new main tab with an extra
 * parameter. registerListener must attach the click listeners first, or click never receives these
 * events. click routes only on the key of the clicked control.
 */
package ysq.rpac.rpamc.plugin.app.home;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import ysq.rpac.rpamc.common.utils.KdPageUtils;

public class AppOperStepsPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(AppOperStepsPlugin.class);
    private static final String YSQ_LABEL_DOWNLOAD = "ysq_label_download";
    private static final String YSQ_LABEL_APP = "ysq_label_app";
    private static final String YSQ_LABEL_JOB = "ysq_label_job";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听控件
        Label labelDownload = (Label) this.getView().getControl(YSQ_LABEL_DOWNLOAD);
        Label labelApp = (Label) this.getView().getControl(YSQ_LABEL_APP);
        Label labelJob = (Label) this.getView().getControl(YSQ_LABEL_JOB);

        //添加点击按钮事件
        labelDownload.addClickListener(this);
        labelApp.addClickListener(this);
        labelJob.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Each branch compares the control key against one of the three label keys; a click on any
        // other control matches no branch and does nothing.
        if (YSQ_LABEL_DOWNLOAD.equals(control.getKey())) {
            this.getView().openUrl("https://cosmicpatch.kingdee.com/download/constellation//cosmic_rpa_cloud/CosmicRPACloud.V6.0.0_2023.3.2.0.zip");
        } else if (YSQ_LABEL_APP.equals(control.getKey())) {
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_app_mine", ShowType.MainNewTabPage, null);
            this.getView().showForm(showParameter);
        } else if (YSQ_LABEL_JOB.equals(control.getKey())) {
            // The map is the third argument to KdPageUtils.toListPage, which the app branch passes
            // as null; its one entry holds the string "true", not a Boolean.
            HashMap<String, Object> map = new HashMap<>();
            map.put("isAppOpen", "true");
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_rpa_job", ShowType.MainNewTabPage, map);
            this.getView().showForm(showParameter);
        }
    }

}
