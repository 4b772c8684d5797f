/*
 * Heartbeat reply for a job the robot should run. It adds plan and start times, parameter text,
 * waiting and handling durations, and process-change, file-location and publish fields to what
 * RunningRapiResultVO carries. The underscored names stay as they are because getters such as
 * getProc_plan_time expose them under exactly those property names when the object is serialized.
 */
package ysq.rpac.rpamc.common.model.rpai;

/**
 * 心跳返回：机器人要运行的任务(proc_run)。时间为 "yyyy-MM-dd HH:mm:ss" 文本，proc_pending_time 为计划时间到下发时间的秒数。
 */
public class PendingRapiResultVO extends RunningRapiResultVO {

    private static final long serialVersionUID = 1L;

    /**
     * The times are strings rather than Date, so they reach the robot in the fixed pattern
     * whatever the serializer's date settings are.
     */
    private String proc_plan_time;
    private String proc_start_time;
    /**
     * Parameter content stays as unparsed text; the robot side must interpret it.
     */
    private String parameter;
    /**
     * Seconds from the planned time to dispatch; a job planned at 10:00:00 and handed out at
     * 10:02:30 gives 150.
     */
    private Long proc_pending_time;
    /**
     * Minutes as an Integer, unlike the Long seconds above, so comparing the two needs a factor of
     * 60.
     */
    private Integer proc_hand_duration_min;
    private String proChange;
    /**
     * A plain string with no URL check at this level.
     */
    private String fileUrl;
    private String publish;

    public PendingRapiResultVO() {
    }

    public String getProc_plan_time() {
        return proc_plan_time;
    }

    public void setProc_plan_time(String proc_plan_time) {
        this.proc_plan_time = proc_plan_time;
    }

    public String getProc_start_time() {
        return proc_start_time;
    }

    public void setProc_start_time(String proc_start_time) {
        this.proc_start_time = proc_start_time;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Long getProc_pending_time() {
        return proc_pending_time;
    }

    public void setProc_pending_time(Long proc_pending_time) {
        this.proc_pending_time = proc_pending_time;
    }

    public Integer getProc_hand_duration_min() {
        return proc_hand_duration_min;
    }

    public void setProc_hand_duration_min(Integer proc_hand_duration_min) {
        this.proc_hand_duration_min = proc_hand_duration_min;
    }

    public String getProChange() {
        return proChange;
    }

    public void setProChange(String proChange) {
        this.proChange = proChange;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getPublish() {
        return publish;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }
}
