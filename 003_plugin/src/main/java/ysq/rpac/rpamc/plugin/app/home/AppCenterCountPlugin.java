/*
 * Shows on a home-page card how many ysq_app_center records have a product type equal to the
 * current license mode, and opens that list when the count is clicked. The count is computed in
 * beforeBindData and again when refresh is clicked, and both paths write the same label. The
 * process check, which may start a schedule, runs before the first count.
 */
package ysq.rpac.rpamc.plugin.app.home;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.utils.KdPageUtils;

public class AppCenterCountPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(AppCenterCountPlugin.class);

    // 控件 id
    // 应用中心 label 值
    private final static String YSQ_APP_CENTER_COUNT = "ysq_app_center_count";
    // 刷新
    private final static String YSQ_REFRESH = "ysq_refresh";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // rpa采集器处理
        ProcessServiceHelper.checkProcExistAndStartSchedule("start");

        // The label is filled before binding so the card shows a count on first display; string
        // concatenation turns the int into label text.
        Label label = this.getView().getControl(YSQ_APP_CENTER_COUNT);
        label.setText(queryAppCenter() + "");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加控件点击事件
        Label appCenterLabel = this.getView().getControl(YSQ_APP_CENTER_COUNT);
        // The count label itself gets the click listener, while refresh is registered by key, so
        // click() tells the two apart by Control.getKey().
        appCenterLabel.addClickListener(this);
        this.addClickListeners(YSQ_REFRESH);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        // A click on the count opens the ysq_app_center list in a new main tab with no extra
        // parameters; refresh reruns the same query as beforeBindData.
        if (YSQ_APP_CENTER_COUNT.equals(control.getKey())) {
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_app_center", ShowType.MainNewTabPage, null);
            this.getView().showForm(showParameter);
        } else if (YSQ_REFRESH.equals(control.getKey())) {
            // 刷新
            Label labelAll = this.getView().getControl(YSQ_APP_CENTER_COUNT);
            labelAll.setText(queryAppCenter() + "");

        }

    }


    /**
     * 查询应用中心的数量
     *
     * @return 应用中心的数量
     */
    private int queryAppCenter() {

        // 先获取产品类型
        int modeType = LicenseServiceHelper.getModeType();
        // 构造过滤参数
        QFilter qFilter = new QFilter("ysq_app_product_type", "=", String.valueOf(modeType));
        // Only ysq_proc_code is selected because only the row count is used; the license mode is
        // compared as a string, e.g. mode 2 matches the value "2".
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_app_center",
                        "ysq_proc_code", new QFilter[]{qFilter});

        // The result is the number of matching rows, and 0 when nothing matches.
        return query.size();

    }

}
