/*
 * Shows a process's run and failure counts for the current week and passes the user's choice of
 * records back to the opening form. beforeBindData reads the process code, version and
 * contactVersion flag from the custom parameters, then sets the two labels from counts over
 * ysq_rpa_job; when the flag is true, the counts cover only the given version. Clicking either
 * label returns a map to the parent with jobType run or fail, plus code, version and org, then
 * closes this form. registerListener must add both labels as click sources, or click never fires.
 */
package ysq.rpac.rpamc.plugin.process;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.utils.DateUtils;

/**
 * 流程详情页面
 *
 */
public class ProcessRunInfoFormPlugin extends AbstractFormPlugin {

    /**
     * These label keys serve both as control ids and, in click, to tell which label was pressed.
     */
    public static final String YSQ_LABEL_RUN_TIME = "ysq_label_run_time";
    public static final String YSQ_LABEL_FAIL_TIME = "ysq_label_fail_time";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        final Label runTimeLabel = (Label) this.getView().getControl(YSQ_LABEL_RUN_TIME);
        runTimeLabel.addClickListener(this);

        final Label failTimeLabel = (Label) this.getView().getControl(YSQ_LABEL_FAIL_TIME);
        failTimeLabel.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        //取参方法
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String proCode = null;
        String proVer = null;
        Boolean contactVersion = null;
        if (null != customParams) {
            // Each parameter is read with toString, so the caller must pass all three keys
            // whenever custom parameters exist.
            proCode = customParams.get("ysq_proc_code").toString();
            proVer = customParams.get("ysq_proc_ver").toString();
            // The flag is parsed from its text, so only a value reading "true", in any case, turns
            // version matching on.
            contactVersion = Boolean.parseBoolean(customParams.get("contactVersion").toString());
        }
        Label runLabel = (Label) this.getView().getControl(YSQ_LABEL_RUN_TIME);
        Label failLabel = (Label) this.getView().getControl(YSQ_LABEL_FAIL_TIME);
        // Each count is joined to an empty string to form the label text, so 3 shows as "3".
        runLabel.setText(queryProRunTimes(proCode, proVer, contactVersion) + "");
        failLabel.setText(queryProFailTimes(proCode, proVer, contactVersion) + "");

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        //取参方法
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String proCode = null;
        String proVer = null;
        String proOrg = null;
        if (null != customParams) {
            proCode = customParams.get("ysq_proc_code").toString();
            proVer = customParams.get("ysq_proc_ver").toString();
            // org is read only here, because only the returned map carries it.
            proOrg = customParams.get("org").toString();
        }
        //查看运行记录
        if (YSQ_LABEL_RUN_TIME.equals(control.getKey())) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("jobType", "run");
            hashMap.put("proCode", proCode);
            hashMap.put("proVer", proVer);
            hashMap.put("proOrg", proOrg);
            // Both branches send the same map apart from jobType, then close this form.
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }
        //查看失败记录
        if (YSQ_LABEL_FAIL_TIME.equals(control.getKey())) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("jobType", "fail");
            hashMap.put("proCode", proCode);
            hashMap.put("proVer", proVer);
            hashMap.put("proOrg", proOrg);
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }
    }

    /**
     * Counts this week's jobs for the code, leaving out pending, pending-timed-out and cancelled
     * ones, so every other status counts as a run.
     */
    private int queryProRunTimes(String proCode, String proVer, Boolean contactVersion) {
        ArrayList<String> list = new ArrayList<>();
        list.add(RpaJobStatusEnums.PENDING.getCode());//待执行
        list.add(RpaJobStatusEnums.PEND_OUTTIME.getCode());//等待执行超时
        list.add(RpaJobStatusEnums.CANCELLED.getCode());//取消
        QFilter runFilter = new QFilter("ysq_proc_code", "=", proCode);
        if (contactVersion) {
            runFilter.and(new QFilter("ysq_proc_ver", "=", proVer));
        }
        runFilter.and(new QFilter("ysq_status", "not in", list));
        // The lower bound is DateUtils.getWeekStartDate, so jobs from earlier weeks are not
        // counted.
        runFilter.and(new QFilter("ysq_job_time", ">=", DateUtils.getWeekStartDate()));
        DynamicObjectCollection runs = QueryServiceHelper.query("ysq_rpa_job",
                "id",
                new QFilter[]{runFilter});
        return runs.size();
    }

    /**
     * Counts only FAILED jobs from this week, with the same code filter and optional version
     * filter as the run count.
     */
    private int queryProFailTimes(String proCode, String proVer, Boolean contactVersion) {
        QFilter failFilter = new QFilter("ysq_proc_code", "=", proCode);
        if (contactVersion) {
            failFilter.and(new QFilter("ysq_proc_ver", "=", proVer));
        }
        failFilter.and(new QFilter("ysq_status", "=", RpaJobStatusEnums.FAILED.getCode()));
        failFilter.and(new QFilter("ysq_job_time", ">=", DateUtils.getWeekStartDate()));
        DynamicObjectCollection faileds = QueryServiceHelper.query("ysq_rpa_job",
                "id",
                new QFilter[]{failFilter});
        return faileds.size();
    }

}
