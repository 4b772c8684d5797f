/*
 * Plain data holder that extends BaseRapiResultVO with a job's id and number, the process code,
 * name, version and path, and a file size. It has no logic of its own, only a no-argument
 * constructor and a getter and setter per field, so callers build it empty and fill it through the
 * setters.
 */
package ysq.rpac.rpamc.common.model.rpai;

/**
 * 心跳返回：停止机器人正在运行的任务(proc_stop)；派发任务(proc_run)的返回也带这些字段。
 */
public class RunningRapiResultVO extends BaseRapiResultVO {

    private static final long serialVersionUID = 1L;

    private String job_id;
    private String job_no;
    private String proc_code;
    private String proc_name;
    private String proc_ver;
    private String proc_path;
    /**
     * Boxed Long, so the size stays null until a setter gives it a value.
     */
    private Long file_size;

    public RunningRapiResultVO() {
    }

    public String getJob_id() {
        return job_id;
    }

    public void setJob_id(String job_id) {
        this.job_id = job_id;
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

    public String getProc_name() {
        return proc_name;
    }

    public void setProc_name(String proc_name) {
        this.proc_name = proc_name;
    }

    public String getProc_ver() {
        return proc_ver;
    }

    public void setProc_ver(String proc_ver) {
        this.proc_ver = proc_ver;
    }

    public String getProc_path() {
        return proc_path;
    }

    public void setProc_path(String proc_path) {
        this.proc_path = proc_path;
    }

    public Long getFile_size() {
        return file_size;
    }

    public void setFile_size(Long file_size) {
        this.file_size = file_size;
    }
}
