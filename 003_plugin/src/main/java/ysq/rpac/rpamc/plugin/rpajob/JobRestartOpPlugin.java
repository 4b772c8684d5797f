/*
 * Handles the "re-execute" operation on RPA jobs by queueing a new copy of each selected job. The
 * validator reloads each job and rejects it unless its status is failed, pending timed out or
 * running timed out, and its process version record still exists. beginOperationTransaction
 * reloads each job again, and realRedo builds a new pending job with a fresh UUID job number.
 * realRedo saves that job and hands it to JobQueueProducer together with the process version's
 * change note. The code shown does not write to the original job record.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.MapUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.RpaJobVO;

/**
 * RPA平台 - 任务管理 - 重新执行
 */
public class JobRestartOpPlugin extends AbstractOperationServicePlugIn{

	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Queue producer obtained once per plugin instance and used by realRedo.
	 */
	private JobQueueProducer jobQueueProducer = JobQueueProducer.getInstance();
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 把要使用的字段标识（标识，非名称），加入到传输集合中
        e.getFieldKeys().add("ysq_status");
        e.getFieldKeys().add("ysq_job_no");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		/*
		 * 添加校验器
		 */
		e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                RowDataModel rowDataModel = new RowDataModel(this.entityKey, this.getValidateContext().getSubEntityType());
                DynamicObject jobObj;
                for (ExtendedDataEntity data : dataEntities) {
                	
                	// Each job is reloaded by id so RpaJobVO sees every field, not only the
                	// prepared ones.
                	Long jobId = Long.valueOf(data.getValue("id").toString());
                	jobObj = null;
                	try {
                		jobObj = BusinessDataServiceHelper.loadSingle(jobId, "ysq_rpa_job");
            		}catch (Exception exception) {
            			JobRestartOpPlugin.this.log.debug(exception.getMessage());
            			jobObj = null;
                    }
                	
                	// A job that cannot be loaded gets no error message and is skipped.
                	if (null == jobObj) {
                		continue;
                	}
                	
                	RpaJobVO rpaJob = new RpaJobVO().fromDynamicObject(jobObj);
                	rowDataModel.setRowContext(jobObj);
                	
                	String jobNo = rpaJob.getJobNo();
                	String status = rpaJob.getStatus();
                	boolean isOk = true;
                	// Only the failed, pending-timeout and running-timeout states are accepted.
                	if((!RpaJobStatusEnums.FAILED.getCode().equals(status))
                			&& !RpaJobStatusEnums.PEND_OUTTIME.getCode().equals(status)
                			&& !RpaJobStatusEnums.RUN_OUTTIME.getCode().equals(status)) {
                		addErrorMessage(data, String.format("请选择一条“已失败”的任务进行操作。"));
                		isOk = false;
                	}
                	// 判断流程是否已被删除了
                	if (isOk) {
                		// The process-version check runs only after the status check passes, so
                		// each job gets at most one error.
                		boolean exists = QueryServiceHelper.exists("ysq_rpa_process_ver", rpaJob.getProcFid());
                    	if (!exists) {
                    		// 流程已被删除
                    		addErrorMessage(data, String.format("任务：%s 对应流程不存在，不能重新执行。", jobNo));
                    		isOk = false;
                    	}
                	}
                	
                	
                	
                }
            }
        });

        super.onAddValidators(e);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		
		// 在提交事务开始之前，重点步骤：添加任务到任务队列
		DynamicObject[] dataEntities = args.getDataEntities();
		for (DynamicObject data:dataEntities) {
			Long schId = data.getLong("id");
			DynamicObject dbData = null;
			try {
				dbData = BusinessDataServiceHelper.loadSingle(schId, "ysq_rpa_job");
			}catch (Exception e) {
				log.debug(e.getMessage());
				dbData = null;
	        }
			
			// A job that cannot be reloaded is skipped and nothing is queued for it.
			if (null != dbData) {
				this.realRedo(dbData);
			}
			
		}
		
		
	}
	
	
	/**
	 * Builds a new job from the old one, copying schedule, robots, process, timeouts, parameters
	 * and applicants, and resetting run state. It saves the new job, then queues it.
	 */
	private void realRedo(DynamicObject rpaJobDb) {
		RpaJobVO rpaJob = new RpaJobVO().fromDynamicObject(rpaJobDb);
		
		Date now = new Date();
		
		RpaJobVO rpaRedoJob = new RpaJobVO();

		rpaRedoJob.setWorkStatus(rpaJob.getWorkStatus());

		rpaRedoJob.setScheduleFId(rpaJob.getScheduleFId());
		rpaRedoJob.setSchName(rpaJob.getSchName());
		rpaRedoJob.setSchType(rpaJob.getSchType());

		// A random UUID gives the new job its own number, and the current millisecond time sets
		// its order.
		rpaRedoJob.setJobNo(UUID.randomUUID().toString());
		rpaRedoJob.setJobOrder(System.currentTimeMillis());

		// 获取当前用户
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        List<Map<String, Object>> userList = UserServiceHelper.get(userIds);
		if (null != userList && !userList.isEmpty()) {
			Map<String,Object> as = userList.get(0);
			rpaRedoJob.setJobType(MapUtils.getString(as, "id"));
		} else {
			rpaRedoJob.setJobType("admin");
		}
		
		rpaRedoJob.setProduceType("manual_run");
		// The robot currently assigned is cleared, while the list of allowed robots is copied.
		rpaRedoJob.setCurrRobotNo(null);
		rpaRedoJob.setCurrRobotName(null);
		
		rpaRedoJob.setExecRobotsNo(rpaJob.getExecRobotsNo());
		rpaRedoJob.setExecRobotsNames(rpaJob.getExecRobotsNames());
		rpaRedoJob.setExecRobotsAlias(rpaJob.getExecRobotsAlias());
		
		rpaRedoJob.setProcCode(rpaJob.getProcCode());
		rpaRedoJob.setProcName(rpaJob.getProcName());
		rpaRedoJob.setProcFile(rpaJob.getProcFile());
		rpaRedoJob.setProcVer(rpaJob.getProcVer());
		rpaRedoJob.setPublishTime(rpaJob.getPublishTime());
		rpaRedoJob.setOrgId(rpaJob.getOrgId());
		rpaRedoJob.setOwnerUserFid(rpaJob.getOwnerUserFid());
		rpaRedoJob.setOwnerUserAlias(rpaJob.getOwnerUserAlias());
		rpaRedoJob.setDeveloperUserFid(rpaJob.getDeveloperUserFid());
		
		// Schedule and job time are both now, and the job starts as pending.
		rpaRedoJob.setScheduleTime(now);
		rpaRedoJob.setJobTime(now);
		rpaRedoJob.setStatus(RpaJobStatusEnums.PENDING.getCode());
		rpaRedoJob.setPendingTimeout(rpaJob.getPendingTimeout());
		rpaRedoJob.setRunningTimeout(rpaJob.getRunningTimeout());
		rpaRedoJob.setProcHandDoMin(rpaJob.getProcHandDoMin());
		rpaRedoJob.setAutoStopTime(rpaJob.getAutoStopTime());

		// Retry counters restart as if this were a first run.
		rpaRedoJob.setFailTryTimes(0); // 任务正常执行的重试次数
		rpaRedoJob.setRunTimes(1); // 任务已运行次数（包含正常重试+异常重试，第一次执行为1）

		rpaRedoJob.setParameter(rpaJob.getParameter());
		rpaRedoJob.setPriority("high"); // 优先级
		rpaRedoJob.setDescription(null); // 执行描述
		
		rpaRedoJob.setApplyUsersFids(rpaJob.getApplyUsersFids());
		rpaRedoJob.setApplyUsersDesc(rpaJob.getApplyUsersDesc());
		
		// Results of the earlier run (times and exception) are not carried over.
		rpaRedoJob.setStartTime(null); // 实际执行开始时间
		rpaRedoJob.setEndTime(null); // 实际执行结束时间
		rpaRedoJob.setExceptionName(null); // 异常名称
		rpaRedoJob.setExceptionContent(null); // 异常内容

		rpaRedoJob.setStudioVer(rpaJob.getStudioVer());
		rpaRedoJob.setProcVerDesc(rpaJob.getProcVerDesc());

		rpaRedoJob.setProcFid(rpaJob.getProcFid()); // 流程版本ID
		rpaRedoJob.setComJobType(rpaJob.getComJobType());

		// 获取流程修改说明
		String proChange = null;
		DynamicObject procVer = null;
		// The process version is found by code and version to read its change note; a lookup
		// failure leaves the note null and the job is still queued.
		QFilter [] filterArr = new QFilter[]{
				new QFilter("ysq_proc_code", "=", rpaJob.getProcCode()),
				new QFilter("ysq_proc_ver", "=", rpaJob.getProcVer()),
        };
		try {
			procVer = BusinessDataServiceHelper.loadSingle("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), filterArr);
		}catch (Exception e) {
			log.debug(e.getMessage());
			procVer = null;
        }
		if (null != procVer) {
			proChange = procVer.getString("ysq_pro_change");
		}
		
		// The job is saved before queueing so the queued object carries the database id set just
		// below.
		Object[] jobs = SaveServiceHelper.save(new DynamicObject[]{
				rpaRedoJob.buildDynamicObject()
        });
		DynamicObject jobd = (DynamicObject)jobs[0];
		rpaRedoJob.setFid(jobd.getLong("id"));
		
        // 放入队列
		jobQueueProducer.addJob(rpaRedoJob, proChange);
        
	}
	
}
