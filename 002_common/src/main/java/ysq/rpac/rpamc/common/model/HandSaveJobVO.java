/*
 * Receives a job added by hand from a robot as four text fields with plain accessors.
 */
package ysq.rpac.rpamc.common.model;

import java.io.Serializable;

/**
 * 机器人手动添加的任务，属性名与请求体的键一致(job_no, proc_code, proc_ver, start_time)。
 */
public class HandSaveJobVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The underscored names give accessors such as getJob_no, which bean-style mappers turn back
     * into the job_no key, so renaming a field changes the request key it binds to.
     */
    private String job_no;
    private String proc_code;
    private String proc_ver;
    /**
     * Kept as the raw text that was sent; no format is parsed or checked here.
     */
    private String start_time;

    public HandSaveJobVO() {
    }

    public String getJob_no() {
        return job_no;
    }

    public void setJob_no(String job_no) {
        this.job_no = job_no;
    }

    public String getProc_code() {
        return proc_code;
    }

    public void setProc_code(String proc_code) {
        this.proc_code = proc_code;
    }

    public String getProc_ver() {
        return proc_ver;
    }

    public void setProc_ver(String proc_ver) {
        this.proc_ver = proc_ver;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }
}
