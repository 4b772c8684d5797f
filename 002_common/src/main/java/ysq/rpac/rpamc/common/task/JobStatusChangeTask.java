/*
 * Drains per-index queues of job status changes held in JobStatusCache and applies each change to
 * the matching "ysq_rpa_job" record, but only when the move from the stored status to the new one
 * is allowed. realDoThread walks the queues in order, and realDo pops items until its queue is
 * empty or an item fails. changeStatus decides whether a transition is accepted, tells
 * JobQueueProducer to stop, return or remove the job where needed, and has updateStatus save the
 * fields. setStatusToKD then publishes an "RPA_status_event" for the transitions that isSendDataKd
 * accepts.
 */
package ysq.rpac.rpamc.common.task;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RedisLockKeysEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;
import ysq.rpac.rpamc.common.status.job.model.JobStatusFullInfoVO;
import ysq.rpac.rpamc.common.status.job.utils.JobStatusConfigs;

public class JobStatusChangeTask extends AbstractRpaTask {
    /**
     * Both helpers come from getInstance, so every task object shares the same cache and producer.
     */
    private JobStatusCache jobStatusCache= JobStatusCache.getInstance();
    private JobQueueProducer jobQueueProducer = JobQueueProducer.getInstance();
    @Override
    protected boolean needLock() {
        return true;
    }

    @Override
    protected String getLockKey() {
        // The key is KEY_HEAD + account id + "/" + JOB_RUNNER, so the lock is scoped to one
        // account and tasks for other accounts use different keys.
        return RedisLockKeysEnums.KEY_HEAD.getKey() + RequestContext.get().getAccountId() + "/"+RedisLockKeysEnums.JOB_RUNNER.getKey();
    }

    @Override
    protected boolean hasLock() {
        // Taking the lock is left to tryLock in the base class; this task only reports whether it
        // succeeded.
        return tryLock();
    }

    @Override
    protected void realDoThread() {
        // The queues are handled one after another on the calling thread. Queue 1 is only started
        // once queue 0 is empty or has failed, so threadId is just the queue index.
        for(int i=0;i<JobStatusConfigs.threadNum;i++){
            final Integer threadId= i;
            realDo(threadId);
        }

    }

    public void realDo(Integer threadId){

        JobStatusFullInfoVO fullInfo =null;
        do{
            // A null pop means this queue is empty, so it ends processing for this index.
            fullInfo = jobStatusCache.popCahche(threadId);
            if(null == fullInfo){
                log.info("队列{}的数据已处理完", threadId);
                break;
            }
            try {
                boolean isMysql = true;
                DynamicObject rpaJobDb = BusinessDataServiceHelper.loadSingle(fullInfo.getId(),"ysq_rpa_job");
                // A job with no stored record is logged and dropped. It is not put back, so that
                // status change is lost.
                if(null == rpaJobDb){
                    log.info("mysql中该任务id:{}, jobNo:{}不存在", fullInfo.getId(), fullInfo.getJobNo());
                    // mysql中未存在该数据，则不更新数据
                    isMysql = false;
                }

                if(null!=rpaJobDb){
                   changeStatus(rpaJobDb, fullInfo, isMysql);
                }
            } catch (Exception e) {
                log.warn("状态切换处理异常，放回队列", e);
                // On any exception the item goes back to this thread's queue through cacheRedo.
                // The loop for this queue then ends, and the item is tried again on a later run.
                jobStatusCache.cacheRedo(threadId,fullInfo);
                // Breaking here stops the item from being popped and failing again straight away
                // within the same run.
                break;
            }

        }while (null != fullInfo);
    }

    /**
     * 切换jobNO的状态
     * @param hisJob
     * @param newJob
     */
    private void changeStatus(DynamicObject hisJob, JobStatusFullInfoVO newJob, boolean isMysql){
        // 客户端修改过的结果只允许客户端再次修改
        String operType = newJob.getOperType();
        // When this check returns, nothing is saved and no event is sent.
        if("client".equals(hisJob.getString("ysq_result_change_type")) && !"client".equals(operType)){
            return;
        }
        // Only a fresh object carrying the same id and the fields set in this task is passed to
        // the save. The loaded record is kept solely for reading the old values.
        DynamicObject updateJob = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_job");
        updateJob.set("id",hisJob.getLong("id"));
        String jobNo = newJob.getJobNo();
        String hisStatus = hisJob.getString("ysq_status");
        String newStatus = newJob.getStatus();
        // getModifyTime is dereferenced unguarded. A change with no modify time therefore throws
        // here, and realDo puts it back in the queue.
        log.info("任务id：{}，jobNO:{}要从{}状态改成{}状态。修改时间：{}", newJob.getId(), newJob.getJobNo(),hisStatus, newStatus, newJob.getModifyTime().getTime());
        updateJob.set("ysq_job_no",jobNo);
        updateJob.set("ysq_status",newStatus);
        if(RpaJobStatusEnums.RUNNING.getCode().equals(newStatus)){
            // RUNNING is accepted only from PENDING, CANCELLED or PEND_OUTTIME. A repeated RUNNING
            // for a job that is already running saves nothing.
            if(RpaJobStatusEnums.PENDING.getCode().equals(hisStatus) ||
                    RpaJobStatusEnums.CANCELLED.getCode().equals(hisStatus) ||
                    RpaJobStatusEnums.PEND_OUTTIME.getCode().equals(hisStatus)){
                // 待执行到执行中，没什么动作
                updateStatus(updateJob,newJob,hisStatus, isMysql);
            }
        }else if(RpaJobStatusEnums.STOPPING.getCode().equals(newStatus)){
            if(RpaJobStatusEnums.RUNNING.getCode().equals(hisStatus)){
                // The job goes to the stopping queue, built from the stored record, before the new
                // status is saved.
                jobQueueProducer.addJobStopping(new RpaJobVO().fromDynamicObject(hisJob));
                updateStatus(updateJob,newJob,hisStatus,isMysql);
            }
        }else if(RpaJobStatusEnums.SUCCESS.getCode().equals(newStatus)){
            // SUCCESS is applied from any stored status, including STOPPED and FAILED.
            updateStatus(updateJob,newJob,hisStatus,isMysql);
        }else if(RpaJobStatusEnums.FAILED.getCode().equals(newStatus)){
            // FAILED never overwrites a stored SUCCESS. For example, SUCCESS→FAILED saves nothing.
            if(!RpaJobStatusEnums.SUCCESS.getCode().equals(hisStatus)){
                updateStatus(updateJob,newJob,hisStatus,isMysql);
            }
        }else if(RpaJobStatusEnums.STOPPED.getCode().equals(newStatus)){
            if(!RpaJobStatusEnums.SUCCESS.getCode().equals(hisStatus)){
                // Before saving, the job number is passed to returnJobStopping. Like FAILED,
                // STOPPED is ignored once the job has succeeded.
                jobQueueProducer.returnJobStopping(jobNo);
                updateStatus(updateJob,newJob,hisStatus,isMysql);
            }
        }else if(RpaJobStatusEnums.CANCELLED.getCode().equals(newStatus)){
            if(RpaJobStatusEnums.PENDING.getCode().equals(hisStatus)){
                // Cancelling is allowed only while the job is PENDING, and the job is removed from
                // the job queue by number first. The PEND_OUTTIME branch below follows the same
                // rule.
                jobQueueProducer.removeJob(jobNo);
                updateStatus(updateJob,newJob,hisStatus,isMysql);
            }
        }else if(RpaJobStatusEnums.PEND_OUTTIME.getCode().equals(newStatus)){
            if(RpaJobStatusEnums.PENDING.getCode().equals(hisStatus)){
                jobQueueProducer.removeJob(jobNo);
                updateStatus(updateJob,newJob,hisStatus,isMysql);
            }
        }else if(RpaJobStatusEnums.RUN_OUTTIME.getCode().equals(newStatus)){
            // 成功、已停止、失败和停止中不处理
            if(!RpaJobStatusEnums.SUCCESS.getCode().equals(hisStatus) &&
                !RpaJobStatusEnums.STOPPED.getCode().equals(hisStatus) &&
                    !RpaJobStatusEnums.FAILED.getCode().equals(hisStatus) &&
                        !RpaJobStatusEnums.STOPPING.getCode().equals(hisStatus)){
                // RUN_OUTTIME is applied only while the job is in a non-final status other than
                // STOPPING.
                updateStatus(updateJob,newJob,hisStatus,isMysql);

            }
        }
        // Status 102 is always set to newStatus, even when the branch above rejected the change.
        // The event therefore depends on isSendDataKd filtering, e.g. SUCCESS→FAILED is rejected
        // there too.
        setStatusToKD(hisStatus,updateJob.getString("ysq_status"), updateJob);
    }
    private void updateStatus(DynamicObject updateJob,JobStatusFullInfoVO newJob,String hisStatus,boolean isMysql){

        // Nothing is written unless isMysql is true.
        if (isMysql) {
            // Only non-null values are copied, so fields missing from the change keep the values
            // already stored.
            if(null != newJob.getCurrRobotNo()){
                updateJob.set("ysq_curr_robot_no", newJob.getCurrRobotNo());
            }
            if(null != newJob.getCurrRobotName()){
                updateJob.set("ysq_curr_robot_name", newJob.getCurrRobotName());
            }
            if(null != newJob.getPendingTime()){
                updateJob.set("ysq_pending_time", newJob.getPendingTime());
            }
            if(null != newJob.getStartTime()){
                updateJob.set("ysq_start_time", newJob.getStartTime());
            }
            if(null != newJob.getEndTime()){
                updateJob.set("ysq_end_time", newJob.getEndTime());
            }
            if(null != newJob.getRunTimes()){
                updateJob.set("ysq_run_times", newJob.getRunTimes());
            }
            if(null != newJob.getRunTimeSec()){
                updateJob.set("ysq_run_time_sec", newJob.getRunTimeSec());
            }
            if(null != newJob.getDescription()){
                updateJob.set("ysq_description", newJob.getDescription());
            }
            if(null != newJob.getExceptionName()){
                updateJob.set("ysq_exception_name", newJob.getExceptionName());
            }
            String excContent = newJob.getExceptionContent();
            if(StringUtils.isNotBlank(excContent)){
                // Exception text longer than 40000 characters is cut to its first 40000
                // characters. Blank text is not written at all.
                if(excContent.length()>40000){
                    excContent = excContent.substring(0,40000);
                }
                updateJob.set("ysq_exception_content_tag", excContent);
            }
            if(null != newJob.getRobotStartTime()){
                updateJob.set("ysq_robot_start_time", newJob.getRobotStartTime());
            }
            if(null != newJob.getRobotEndTime()){
                updateJob.set("ysq_robot_end_time", newJob.getRobotEndTime());
            }
            if(null != newJob.getOperType()){
                // The source of the change is stored so that the client-only rule in changeStatus
                // holds for later changes.
                updateJob.set("ysq_result_change_type", newJob.getOperType());
            }
            String jobNo = updateJob.getString("ysq_job_no");
            QFilter qFilter = new QFilter("ysq_job_no", "=", jobNo);
            ORM orm = new ORMImpl();
            // Counts the "ysq_rpa_sfile" rows with this job number and stores that count as the
            // file reference count.
            Object[] count = orm.aggregate("count","ysq_rpa_sfile",new String[]{"count(1)"},new QFilter[]{qFilter});
            if(count!=null && count.length>0){
                updateJob.set("ysq_file_ref_count", count[0]);
            }
            // 保存数据
            SaveServiceHelper.update(updateJob);
            log.info("任务id：{}，jobNO:{}要从{}状态改成{}状态。修改时间：{}。修改成功。", updateJob.getLong("id"),
                    updateJob.getString("ysq_job_no"), hisStatus, updateJob.getString("ysq_status"));
        }



    }

    /**
     * 触发流程状态事件订阅
     */
    private void setStatusToKD(String hisStatus, String newStatus, DynamicObject updateJob){
        try {
            if(!isSendDataKd(hisStatus, newStatus)){
                return;
            }
            // The job is reloaded because updateJob holds only changed fields, not the process
            // name or version. If the job is missing, the exception is caught below and the event
            // is skipped without a retry.
            DynamicObject job = BusinessDataServiceHelper.loadSingle(updateJob.getString("id"),"ysq_rpa_job");
            String rpa_processname = job.getString("ysq_proc_name");
            String rpa_processversion = job.getString("ysq_proc_ver");
            String rpa_taskid = updateJob.getString("id");
            String rpa_status = newStatus;
            JSONObject data = new JSONObject();
            data.put("rpa_processname", rpa_processname);
            data.put("rpa_processversion", rpa_processversion);
            data.put("rpa_taskid", rpa_taskid);
            data.put("rpa_status", rpa_status);
            // The payload is a JSON string with the process name, process version, job id and new
            // status.
            EventServiceHelper.triggerEventSubscribe("RPA_status_event",data.toJSONString());
            log.info("流程：{}，jobNO:{}要从{}状态改成{}状态。", rpa_processname,rpa_taskid, hisStatus, newStatus);
        }catch (Exception e){
            // Failures while publishing are only logged. They never reach realDo, so they do not
            // requeue the item.
            log.error("错误信息：{}",e);
        }

    }
    /**
     * Only moves out of PENDING, RUNNING, RUN_OUTTIME or STOPPING can fire an event. For example,
     * RUNNING→STOPPING returns false, while a later STOPPING→STOPPED returns true. A null or
     * unlisted stored status always returns false.
     */
    private boolean isSendDataKd(String hisStatus, String newStatus){
        if(RpaJobStatusEnums.PENDING.getCode().equals(hisStatus)){
            if (RpaJobStatusEnums.RUNNING.getCode().equals(newStatus)
                    || RpaJobStatusEnums.PEND_OUTTIME.getCode().equals(newStatus)
                    || RpaJobStatusEnums.CANCELLED.getCode().equals(newStatus)
                    || RpaJobStatusEnums.SUCCESS.getCode().equals(newStatus)
                    || RpaJobStatusEnums.FAILED.getCode().equals(newStatus)){
                return true;
            }
        }else if(RpaJobStatusEnums.RUNNING.getCode().equals(hisStatus)){
            if(RpaJobStatusEnums.SUCCESS.getCode().equals(newStatus)
               || RpaJobStatusEnums.FAILED.getCode().equals(newStatus)
               || RpaJobStatusEnums.RUN_OUTTIME.getCode().equals(newStatus)
                    || RpaJobStatusEnums.STOPPED.getCode().equals(newStatus)){
                return true;
            }
        }else if(RpaJobStatusEnums.RUN_OUTTIME.getCode().equals(hisStatus)){
            if(RpaJobStatusEnums.SUCCESS.getCode().equals(newStatus)
                || RpaJobStatusEnums.FAILED.getCode().equals(newStatus)
                    || RpaJobStatusEnums.STOPPED.getCode().equals(newStatus)){
                return true;
            }
        }else if(RpaJobStatusEnums.STOPPING.getCode().equals(hisStatus)){
            if(RpaJobStatusEnums.STOPPED.getCode().equals(newStatus)
                || RpaJobStatusEnums.SUCCESS.getCode().equals(newStatus)
                    || RpaJobStatusEnums.FAILED.getCode().equals(newStatus)){
                return true;
            }

        }
        return false;
    }
}
