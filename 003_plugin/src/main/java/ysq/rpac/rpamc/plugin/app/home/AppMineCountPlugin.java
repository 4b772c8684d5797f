/*
 * Counts RPA client rows in ysq_app_mine with run type 2, 3 or a single space, and shows the total
 * and how many have a license status other than "1". queryAppMine returns both numbers in one
 * array, which is read on binding and on refresh; each path writes both labels. The process check,
 * which may start a schedule, runs before the first count. Either label opens the client list, and
 * the expired one passes a status parameter.
 */
package ysq.rpac.rpamc.plugin.app.home;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.utils.KdPageUtils;

/**
 *  rpa客户端数量查询
 */
public class AppMineCountPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(AppMineCountPlugin.class);

    // 控件 id
    // 全部
    private final static String YSQ_LABELAP_APP_MINE_ALL = "ysq_labelap_app_mine_all";
    // 已过期
    private final static String YSQ_LABELAP_APP_MINE_EXP = "ysq_labelap_app_mine_exp";
    // 刷新
    private final static String YSQ_VECTORAP_REFRESH = "ysq_vectorap_refresh";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // rpa采集器处理
        ProcessServiceHelper.checkProcExistAndStartSchedule("start");

        // Index 0 holds the total and index 1 the expired count, so both labels come from a single
        // query.
        int[] appCount = queryAppMine();
        Label labelAll = this.getView().getControl(YSQ_LABELAP_APP_MINE_ALL);
        labelAll.setText(appCount[0] + "");

        Label labelPub = this.getView().getControl(YSQ_LABELAP_APP_MINE_EXP);
        labelPub.setText(appCount[1] + "");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加控件点击事件
        Label appMineAllLabel = this.getView().getControl(YSQ_LABELAP_APP_MINE_ALL);
        Label appMineExpLabel = this.getView().getControl(YSQ_LABELAP_APP_MINE_EXP);
        // Both count labels are clickable, while the refresh icon is registered by key.
        appMineAllLabel.addClickListener(this);
        appMineExpLabel.addClickListener(this);

        this.addClickListeners(YSQ_VECTORAP_REFRESH);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        // Refresh reruns the query and rewrites both labels exactly as beforeBindData does.
        if (YSQ_VECTORAP_REFRESH.equals(control.getKey())) {
            int[] appCount = queryAppMine();
            Label labelAll = this.getView().getControl(YSQ_LABELAP_APP_MINE_ALL);
            labelAll.setText(appCount[0] + "");

            Label labelPub = this.getView().getControl(YSQ_LABELAP_APP_MINE_EXP);
            labelPub.setText(appCount[1] + "");
        } else if (YSQ_LABELAP_APP_MINE_ALL.equals(control.getKey())) {
            // 全部
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_app_mine", ShowType.MainNewTabPage, null);
            this.getView().showForm(showParameter);

        } else if (YSQ_LABELAP_APP_MINE_EXP.equals(control.getKey())) {
            // 已过期
            Map<String, Object> map = new HashMap();
            // The expired list is opened with ysq_lic_status set to exp, while the all list gets
            // no parameters.
            map.put("ysq_lic_status", "exp");
            ListShowParameter showParameter = KdPageUtils.toListPage("ysq_app_mine", ShowType.MainNewTabPage, map);
            this.getView().showForm(showParameter);

        }

    }


    /**
     * 查询rpa总数和过期数
     *
     * @return [总数，过期] 数量
     */
    private int[] queryAppMine() {
        // Both counters start at zero, so an empty result shows 0 and 0.
        int normalStatusCount = 0,
                expireStatusCount = 0;

        // 查询出rpa客户端列表：与“我的应用”列表一样只取运行类型 2、3、" "
        DynamicObjectCollection queryCollection = QueryServiceHelper.query("ysq_app_mine",
                "ysq_lic_status", new QFilter[]{new QFilter("ysq_app_run_type", "in", new String[]{"2", "3", " "})});

        // Every row adds to the total, and any status other than exactly "1", including null or
        // empty, counts as expired; e.g. statuses 1, 2 and null give a total of 3 and 2 expired.
        for (DynamicObject item : queryCollection) {
            String licStatus = item.getString("ysq_lic_status");
            // 总数
            ++normalStatusCount;
            // 如果不是正常的，则表示过期
            if (!StringUtils.equals(licStatus, "1")) {
                ++expireStatusCount;
            }
        }

        return new int[]{normalStatusCount, expireStatusCount};

    }
}
