/*
 * Runs a popup that starts a local robot client and shows a progress bar until that client
 * registers as a free agent. Clicking OK resets the bar and stores a start time and a PENDING
 * status in the page cache. It then opens a launcher URL carrying the server path, a token from
 * two HTTP calls, the account id and the user's phone. On the next tick, onProgress starts a
 * SchOnePop thread that writes progress into the same page cache by page id. Each tick caps the
 * shown value at 80 for five minutes and shows the failure hint after that. It closes the popup,
 * returning true, once a free standardRobot agent record exists.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAgentConstant;
import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;

/**
 * Implements ProgresssListener so the framework calls onProgress on each tick of the bar
 * registered in registerListener.
 */
public class AppSchOnePopPlugin extends AbstractFormPlugin implements ProgresssListener {

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * 标题
     */
    private static final String YSQ_TITLE = "ysq_title";
    /**
     * 进度条
     */
    private static final String YSQ_FLEX_PROGRESS = "ysq_flex_progress";
    /**
     * 进度条组件需要
     */
    private static final String YSQ_PROGRESS_START = "ysq_progress_start";
    /**
     * 进度条文字
     */
    private static final String YSQ_FLEX_PROGRESS_TEXT = "ysq_flex_progress_text";
    /**
     * 进度文字标识
     */
    private static final String YSQ_PROGRESS_TEXT = "ysq_progress_text";
    /**
     * 进度提示
     */
    private static final String YSQ_PROGRESS_FAILED = "ysq_progress_failed";
    /**
     * 图片
     */
    private static final String YSQ_FLEX_PIC = "ysq_flex_pic";
    /**
     * 确定按钮
     */
    private static final String BTNOK = "btnok";
    /**
     * 下载
     */
    private static final String YSQ_DOWNLOAD = "ysq_download";

    /**
     * 缓存key名称
     */
    public static final String CACHE_PROGRESS_IS_RUN = "cache_progress_is_run";

    /**
     * Progress percent kept as a string; SchOnePop writes it and onProgress reads it.
     */
    public static final String CACHE_PROPGRESS_VALUE = "cache_progress_value";

    /**
     * Job status code: progressStart sets PENDING, and onProgress switches it to RUNNING after
     * starting the background thread.
     */
    public static final String CACHE_PROPGRESS_STATUS = "cache_progress_status";
    /**
     * 缓存进度条开始时间
     */
    public static final String CACHE_PROGRESS_START_TIME = "cache_progress_start_time";

    /**
     * 超时时间 5分钟
     */
    public static final Long TIME_OUT = (1000 * 60 * 5L);


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Progress, progress text and failure hint stay hidden until OK is clicked.
        getView().setVisible(false, YSQ_FLEX_PROGRESS);
        getView().setVisible(false, YSQ_FLEX_PROGRESS_TEXT);
        getView().setVisible(false, YSQ_PROGRESS_FAILED);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons route clicks to beforeClick, and the bar's ticks go to onProgress.
        Button startBtn = getView().getControl(BTNOK);
        startBtn.addClickListener(this);
        Button downBtn = getView().getControl(YSQ_DOWNLOAD);
        downBtn.addClickListener(this);
        ProgressBar progressBar = getView().getControl(YSQ_PROGRESS_START);
        progressBar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // All cache values are strings. Long.parseLong below needs the start time, which
        // beforeClick stores before it starts the bar.
        String progressValue = getPageCache().get(CACHE_PROPGRESS_VALUE);
        getPageCache().get(CACHE_PROGRESS_IS_RUN);
        String progressStatus = getPageCache().get(CACHE_PROPGRESS_STATUS);
        String progressStartTime = getPageCache().get(CACHE_PROGRESS_START_TIME);
        // PENDING exists only right after progressStart. Setting RUNNING afterwards makes later
        // ticks skip this branch, so each click starts one thread, handed this context and page
        // id.
        if(RpaJobStatusEnums.PENDING.getCode().equals(progressStatus)){
            SchOnePop myTask = new SchOnePop(RequestContext.get(), getView().getPageId());
            new Thread(myTask).start();
            // 把任务状态修改为执行中
            getPageCache().put(CACHE_PROPGRESS_STATUS, RpaJobStatusEnums.RUNNING.getCode());
        }

        // Used when no value is cached yet.
        int progress = 10;
        // Within the timeout, a cached "85" is shown as 80, so the bar only passes 80 through the
        // agent check below. SchOnePop reaches 80 after 14 steps of 5 s, about 70 s.
        if (TIME_OUT >= System.currentTimeMillis() - Long.parseLong(progressStartTime)) {
            if (StringUtils.isNotBlank(progressValue)) {
                progress = Integer.valueOf(progressValue);
            }
            if (progress > 80) {
                progress = 80;
            }
        } else {
            // Past 300000 ms the bar shows full and the progress text is swapped for the failure
            // hint.
            if (TIME_OUT < System.currentTimeMillis() - Long.parseLong(progressStartTime)) {
                progress = 100;
                getView().setVisible(false, YSQ_PROGRESS_TEXT);
                getView().setVisible(true, YSQ_PROGRESS_FAILED);
            }
        }
        // Runs on every tick. Any standardRobot agent in FREE status counts as a started client;
        // the query has no user or account filter.
        QFilter typeFilter = new QFilter("ysq_agent_type", "=", "standardRobot");
        QFilter statusFilter = new QFilter("ysq_data_status", "=", RoborDataStatusEnums.FREE.getCode());
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent", YsqAgentConstant.selAllFileds(), new QFilter[]{typeFilter,statusFilter});
        if(query.size()>0){
            //rpaclient启动成功
            progress = 100;
            ProgressBar progressBar = getView().getControl(YSQ_PROGRESS_START);
            // Setting the run flag to "false" lets SchOnePop's isStop end its loop, and returning
            // true tells the parent form the client is up.
            progressBar.stop();
            getPageCache().put(CACHE_PROGRESS_IS_RUN, "false");
            getView().setEnable(true, BTNOK);
            getView().returnDataToParent(true);
            getView().close();
        }
        // Whatever value was chosen above is reported to the bar, including 100 after the popup
        // closes.
        progressEvent.setProgress(progress);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Keys are matched with endsWith, not equals.
        if (key.endsWith(BTNOK)) {
            Label title = getView().getControl(YSQ_TITLE);
            title.setText("启动中");
            getView().setVisible(false, YSQ_FLEX_PIC);
            getView().setVisible(true, YSQ_FLEX_PROGRESS);
            getView().setVisible(true, YSQ_FLEX_PROGRESS_TEXT);
            getView().setVisible(false, YSQ_PROGRESS_FAILED);
            getView().setEnable(false, BTNOK);
            // Marks any earlier run stopped at 100 and stops the bar before restarting, so each
            // click begins again at 10.
            progressStop();
            ProgressBar progressBar = getView().getControl(YSQ_PROGRESS_START);
            progressBar.stop();
            // Stored before progressStart so the first tick's timeout check has a start time.
            getPageCache().put(CACHE_PROGRESS_START_TIME, System.currentTimeMillis() + "");
            progressStart();
            List<Long> user = new ArrayList<Long>();
            user.add(RequestContext.get().getCurrUserId());
            List<Map<String, Object>> maplist = UserServiceHelper.get(user);
            String phone = "";
            // Phone stays empty when no user record is returned.
            if (maplist.size() > 0) {
                phone = maplist.get(0).get("phone").toString();
            }
            // Arguments are separated by spaces, in the order server, token, accountId, phone.
            getView().openUrl("ISRPAStdRobotLauncher:// -server " + RequestContext.get().getClientFullContextPath() + " -token " + getToken() + " -accountId " + RequestContext.get().getAccountId() + " -phone " + phone);
        }else if (key.endsWith(YSQ_DOWNLOAD)) {
            // Opens the client package download in the browser.
            getView().openUrl("https://cosmicpatch.kingdee.com/download/constellation//cosmic_rpa_cloud/CosmicRPACloud.V6.0.0_2023.3.2.0.zip");
        }
    }

    /**
     * 停止进度条，缓存状态
     */
    private void progressStop() {
        getPageCache().put(CACHE_PROGRESS_IS_RUN, "false");
        getPageCache().put(CACHE_PROPGRESS_VALUE, "100");
    }

    /**
     * 启动进度条
     */
    private void progressStart() {
        ProgressBar progressBar = getView().getControl(YSQ_PROGRESS_START);
        progressBar.start();
        progressBar.setPercent(10, "开始执行...");

        // The PENDING status makes the next onProgress tick start the SchOnePop thread.
        getPageCache().put(CACHE_PROGRESS_IS_RUN, "true");
        getPageCache().put(CACHE_PROPGRESS_VALUE, "10");
        getPageCache().put(CACHE_PROPGRESS_STATUS,RpaJobStatusEnums.PENDING.getCode());
    }

    /**
     * Two-step login: app credentials and account id posted to api/getAppToken.do give
     * data.app_token. That token with the user's phone, the account id and logintype "2" posted to
     * api/login.do gives data.access_token, which is returned.
     */
    private String getToken() {
        RequestContext requestContext = RequestContext.get();
        Map<String, String> header = new HashMap<>();
        // The same headers are sent with both requests.
        header.put("Content-Type", "text/plain");
        header.put("Accept", "*/*");
        header.put("Accept-Encoding", "gzip, deflate, br");
        header.put("Connection", "keep-alive");
        // 构建请求参数
        Map<String, Object> appTokenReqBody = new HashMap<>();
        appTokenReqBody.put("appId", "YOUR_APP_ID");
        appTokenReqBody.put("appSecret", "YOUR_APP_SECRET");
        appTokenReqBody.put("accountId", requestContext.getAccountId());
        appTokenReqBody.put("language", "zh_CN");
        // fastjson turns the map into a JSONObject whose toString is the JSON request body.
        JSONObject appTokenBodyJsonObj = (JSONObject) JSON.toJSON(appTokenReqBody);
        String appTokenParams = appTokenBodyJsonObj.toString();
        log.info("获取apptoken的请求体");
        try {
            String appTokenResponse = HttpClientOpenUtils.postjson(requestContext.getClientFullContextPath() + "api/getAppToken.do", header, appTokenParams);
            JSONObject appTokenJSONObj = JSON.parseObject(appTokenResponse);
            Boolean status = appTokenJSONObj.getBoolean("status");
            if (!status) {

            }
            JSONObject appTokenData = appTokenJSONObj.getJSONObject("data");
            String appToken = appTokenData.getString("app_token");
            // The phone comes from the bos_user record loaded by the current user id, not from
            // UserServiceHelper as in beforeClick.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(requestContext.getCurrUserId(), "bos_user");
            Map<String, Object> accessBody = new HashMap<>();
            accessBody.put("user", object.getString("phone"));
            accessBody.put("apptoken", appToken);
            accessBody.put("accountId", requestContext.getAccountId());
            accessBody.put("logintype", "2");
            JSONObject accessObj = (JSONObject) JSON.toJSON(accessBody);
            String accessParams = accessObj.toString();
            log.info("获取apptoken的请求体");
            String accessTokenResponse = HttpClientOpenUtils.postjson(requestContext.getClientFullContextPath() + "api/login.do", header, accessParams);
            log.info("获取accessToken的结果");
            JSONObject accessTokenResponseJson = JSON.parseObject(accessTokenResponse);
            // data is passed through JSON.toJSON to get a JSONObject view before reading
            // access_token.
            JSONObject data = (JSONObject) JSON.toJSON(accessTokenResponseJson.get("data"));
            return data.get("access_token").toString();
        } catch (IOException e) {
            e.printStackTrace();
            // Returns null only on an IOException from either POST; parse or missing-field errors
            // are not caught here.
            return null;
        }
    }
}
