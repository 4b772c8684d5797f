/*
 * Cancels the pending RPA jobs of one process code. It loads every ysq_rpa_job record whose
 * process code matches and whose status is PENDING. Each job is then checked against the queue in
 * RobotPendingJobProducer, and jobs found there are only logged. For any other job, JobStatusCache
 * is asked whether a change was already submitted, and only if not is a CANCELLED status handed to
 * it, tagged with the caller's putClass. No record is saved here; the status change goes through
 * JobStatusCache.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;

/**
 * 任务相关方法
 */
public class JobServiceHelper {

    private static Log log = LogFactory.getLog(JobServiceHelper.class);

    /**
     * 取消待运行任务
     * @param procCode 流程编码
     */
    public static void cancle(String procCode,String putClass){
        // Both filters are passed together to load, so only jobs of this process that are still
        // pending are returned.
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
        DynamicObject[] jobs = BusinessDataServiceHelper.load("ysq_rpa_job",
                YsqRpaJobConstant.selAllFileds(), new QFilter[]{procCodeFilter,statusFilter});
        // A null or empty result means there is nothing to cancel, and the method returns without
        // logging.
        if(jobs != null && jobs.length >0){
            for(DynamicObject job : jobs){
                //使用内存队列验证任务是否已被领取，是则只记录日志，否则修改缓存状态为已取消
                String jobNo = job.getString("ysq_job_no");
                Long jobId = job.getLong("id");
                boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo,null);
                if(isExist){
                    log.info("任务已被领取，仅等待运行中的流程任务可执行取消操作。");
                }else{
                    //检查缓存中的修改动作是否已提交
                    boolean b = JobStatusCache.getInstance().handChacheStatusCheck(jobId,jobNo,RpaJobStatusEnums.PENDING.getCode(),putClass);
                    if(b){
                        log.info("修改动作已提交，请勿重复提交。");
                    }else{
                        // A failure is only logged at debug level and the loop moves on, so one
                        // failing job does not stop the rest and the caller gets no error.
                        try {
                            JobStatusCache.getInstance().handChacheStatus(jobId,jobNo,RpaJobStatusEnums.CANCELLED.getCode(),putClass);
                        }catch (Exception e){
                            log.debug("exc: 任务id：{}，jobNO：{}，要改成状态：{}，已提交，本次不提交队列。修改时间：{}",
                                    jobId,
                                    jobNo,
                                    RpaJobStatusEnums.CANCELLED.getCode(),
                                    new Date()
                            );
                        }
                    }
                }
            }
        }
    }
}
