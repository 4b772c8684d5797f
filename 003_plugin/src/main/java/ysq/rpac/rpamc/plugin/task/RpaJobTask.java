/*
 * Scheduled platform task that turns one schedule record into RPA jobs. execute checks the
 * schedule in order: it must load, its status must be "yes", its end time must not have passed,
 * and standard schedules must hold a valid license. It then writes the next cron fire time and
 * calls scheduleJob. scheduleJob resolves the process and its version and skips the run if a
 * pending job already exists. Otherwise it builds the configured number of jobs with buildOneJob,
 * saves each one, and pushes it to the queue named by the version's ysq_pro_change.
 */
package ysq.rpac.rpamc.plugin.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.TriggerTimeUtils;

public class RpaJobTask extends AbstractTask{
	private final Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * One queue producer is taken per task instance and used for every job this task creates.
	 */
	private JobQueueProducer jobQueueProducer = JobQueueProducer.getInstance();
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		
		Long schId = MapUtils.getLong(map, "schId");
		// A parameter map without schId ends the run silently.
		if(null == schId) {
			return;
		}
		//获取计划实体
		DynamicObject scheduleDb = null;
		try {
			scheduleDb = BusinessDataServiceHelper.loadSingle(schId ,
					"ysq_process_schedule");
		}
		catch (Exception e) {
			// A load failure is logged at debug level and treated the same as a missing schedule.
			log.debug(e.getMessage());
			scheduleDb = null;
		}
		if(null == scheduleDb) {
			return;
		}
		Date now = new Date();
		//判断计划是否停用
		String status=scheduleDb.getString("ysq_status");
		//状态<停用> 直接返回
		if (!"yes".equals(status)) {
			log.info("schedule is stopped.");
			return;
		}
		//已超过结束时间则停止计划并结束任务，否则执行创建运行实例的逻辑
		Date endTime = scheduleDb.getDate("ysq_end_time");
		// An expired end time disables the platform schedule and job before returning, so later
		// runs do not reach this check again.
		if(null != endTime && new Date().compareTo(endTime) > 0){
			//停止计划，简单return
			stopSchedule(scheduleDb);
			return;
		}
		
		//判断授权
		String schtype=scheduleDb.getString("ysq_sch_type");
		// Only schedules of type "standard" are license-checked; other types skip the check.
		if("standard".equals(schtype) && !LicenseUtils.checkStdAppLicense(scheduleDb.getString("ysq_proc_code"))){
			log.info(scheduleDb.getString("ysq_proc_code") + "：" + "许可已过期。");
			return;
		}
		
		//修改计划下次执行时间
		changeNextFireTime(scheduleDb, now);
		//创建Job入job队列
		scheduleJob(schId, scheduleDb, now);
		
	}
	
	/**
	 * @param schId
	 * @param scheduleDb
	 * @param now 
	 * @description 
	 * 根据计划配置创建Job放入job队列：
	 */
	private void scheduleJob(Long schId, DynamicObject scheduleDb, Date now) {
		//判断时候有待运行的job在Job清单中，
		String procCode = scheduleDb.getString("ysq_proc_code");
		String procVer = scheduleDb.getString("ysq_proc_ver");

		String proChange = null; //队列的键
		//生产流程
		QFilter[] procFilterArr = new QFilter[1];
		procFilterArr[0] = new QFilter("ysq_proc_code", "=", procCode); 
		DynamicObject processDb = null;
		try {
			processDb = BusinessDataServiceHelper.loadSingle("ysq_rpa_process", YsqProcessConstant.selAllFileds(),
					procFilterArr);
		}
		catch (Exception e) {
			log.debug(e.getMessage());
			processDb = null;
		}
		if(null == processDb) {
			log.info("process is not exist.");
			return;
		}
		//处理 最新的版本
		if(procVer.equals("latest")) {
			// A version of "latest" is resolved to the process record's current ysq_proc_ver. The
			// version lookup and the pending-job check below both use this resolved value.
			procVer = processDb.getString("ysq_proc_ver");
		}
		//增加获取 生产流程版本
		QFilter[] procVerfilterArr = new QFilter[2];
		procVerfilterArr[0] = new QFilter("ysq_proc_code", "=", procCode); 
		procVerfilterArr[1] = new QFilter("ysq_proc_ver", "=", procVer); 
		DynamicObject processVerDb = null;
		try {
			processVerDb = BusinessDataServiceHelper.loadSingle("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(),
					procVerfilterArr);
		}catch (Exception e) {
			log.debug(e.getMessage());
			processVerDb = null;
		}
		if(null == processVerDb) {
			log.info("process version is not exist.");
			return;
		}
		// This queue key comes from the version record and is passed to every addJob call in the
		// loop below.
		proChange = processVerDb.getString("ysq_pro_change"); //获取队列
		
		//判断是否存在待运行的任务
		QFilter[] filters = new QFilter[4];
		filters[0] = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
		filters[1] = new QFilter("ysq_proc_code", "=", procCode);
		filters[2] = new QFilter("ysq_proc_ver", "=", procVer);
		filters[3] = new QFilter("ysq_sch_fid", "=", schId);
		//执行存在性
		if(QueryServiceHelper.exists("ysq_rpa_job", filters)) {
			log.info("There is already a pending job to be run in this schedule");
			return;
		}
		
		//获取计划中的任务规则，创建指定数量的job，放入job队列
		int i = scheduleDb.getInt("ysq_sch_job_nums");
		//同步处理计划中的配置
		syncSchInfos(scheduleDb);
		//循环创建相关数量的Job
		for(int j = 0; j < i; j++) {
			RpaJobVO job = buildOneJob(schId, scheduleDb, processDb, processVerDb, now, "manager",
									"task_scheduling", "plan" );
			//调度时间
			job.setScheduleTime(now);
			DynamicObject rpaJobObj = job.buildDynamicObject();
			// Each job is saved first so that the generated id can be set as fid before the job is
			// queued. For example, a count of 3 gives three save-then-enqueue rounds that all
			// share the same now.
			Object[] jobs = SaveServiceHelper.save(new DynamicObject[] {rpaJobObj});
			//获取id
			DynamicObject jobd = (DynamicObject) jobs[0];
			job.setFid(jobd.getLong("id"));
			//放入队列
			jobQueueProducer.addJob(job, proChange);
		}
	}
	
	/**
	 * Copies schedule, process and version fields into a job in PENDING state. The org source
	 * depends on the process type: standard processes take the org from the schedule, all others
	 * from the process.
	 */
	private RpaJobVO buildOneJob(Long schId, DynamicObject scheduleDb, DynamicObject processDb, DynamicObject processVerDb, Date now,
							String schType, String produceType, String jobType) {
		RpaJobVO job = new RpaJobVO();
		
		//工作状态
		job.setWorkStatus(processDb.getString("ysq_work_status"));
		
		job.setScheduleFId(schId);
		//设置不重复的ginid
		job.setJobNo(UUID.randomUUID().toString());
		//job 表示
		job.setJobOrder(now.getTime());
		
		//计划名称写入job
		job.setSchName(scheduleDb.getString("ysq_sch_name"));
		//时间类型计划
		job.setProduceType(produceType);
		//计划中复选框执行机器人，排班
		job.setExecRobotsNo(scheduleDb.getString("ysq_exec_robots_no_tag"));
		job.setExecRobotsNames(scheduleDb.getString("ysq_exec_robots_names_tag"));
		job.setExecRobotsAlias(scheduleDb.getString("ysq_exec_robots_alias"));

		// 生产流程版本
		job.setProcFid(processVerDb.getLong("id"));

		//生产流程
		job.setProcCode(processDb.getString("ysq_proc_code"));
		job.setProcName(processDb.getString("ysq_proc_name"));

		//版本文件标识
		job.setProcFile(processVerDb.getString("ysq_proc_file"));
		job.setProcVer(processVerDb.getString("ysq_proc_ver"));
		//发布时间
		job.setPublishTime(processVerDb.getDate("ysq_publish_time"));
		//获取安全组
		if(StringUtils.equals(processDb.getString("ysq_proc_type"), "standard")) {
			//服务计划 由计划中定义
			DynamicObject orgInfo = scheduleDb.getDynamicObject("org");
			job.setOrgId(orgInfo.getLong("id"));
		} else {
			DynamicObject orgInfo = processDb.getDynamicObject("org");
			Long orgId = orgInfo.getLong("id");
			job.setOrgId(orgId);
		}
		

		//开发者
		job.setDeveloperUserFid(processDb.getLong("ysq_dev_user_fid"));
		job.setDeveloperUserAlias(processDb.getString("ysq_dev_user_alias"));
		job.setJobTime(now);
		job.setStatus(RpaJobStatusEnums.PENDING.getCode());
		//执行人
		job.setExecRobotsAlias(scheduleDb.getString("ysq_exec_robots_alias"));
		//配置参数
		job.setPendingTimeout(scheduleDb.getInt("ysq_pending_timeout"));
		job.setRunningTimeout(scheduleDb.getInt("ysq_running_timeout"));
		job.setProcHandDoMin(scheduleDb.getInt("ysq_hand_do_min"));
		job.setAutoStopTime(scheduleDb.getInt("ysq_auto_stop_time"));
		job.setFailTryTimes(scheduleDb.getInt("ysq_fail_try_times"));
		//执行次数
		job.setRunTimes(1);
		//计划参数
		job.setParameter(scheduleDb.getString("ysq_sch_param_tag"));
		job.setPriority(scheduleDb.getString("ysq_priority"));
		job.setJobType(jobType);
		job.setSchType(schType);
		//增加版本备注
		job.setProcVerDesc(processVerDb.getString("ysq_proc_desc"));
		job.setStudioVer(processVerDb.getString("ysq_studio_ver"));
		//发布流程，添加工作包类型
		job.setComJobType(processDb.getString("ysq_proc_type"));
		return job;
	}
	
	
	/** 
	 * @param scheduleDb
	 * @description 预留：将计划中的配置同步到待执行任务，当前为空实现
	 */
	private void syncSchInfos(DynamicObject scheduleDb){
	}
	
	
	/** 
	 * @param scheduleDb
	 * @param now
	 * @description 根据定时表达式修改计划实体中计划下次执行的时间
	 */
	private void changeNextFireTime(DynamicObject scheduleDb, Date now) {
		String cronStr = scheduleDb.getString("ysq_schedule_expre");
		// A blank expression leaves the stored next execution time unchanged.
		if(StringUtils.isBlank(cronStr)) {
			return;
		}
		// If the expression fails checkCronStr, or yields no future time, nothing is written.
		if(TriggerTimeUtils.checkCronStr(cronStr)) {
			List<Date> nextFireTime =TriggerTimeUtils.findNextTimes(cronStr, 1, now);
			if(null != nextFireTime && !nextFireTime.isEmpty()) {
				Long schId = scheduleDb.getLong("id");
				//更新
				DynamicObject schUpdate = BusinessDataServiceHelper.newDynamicObject("ysq_process_schedule");
				schUpdate.set("id", schId);
				schUpdate.set("ysq_next_exe_time", nextFireTime.get(0));
				SaveServiceHelper.update(schUpdate);
			}
		}
		
	}
	
	
	/** 
	 * @param scheduleDb
	 * @description 停用服务器中的调度和任务，并停用计划
	 */
	private void stopSchedule(DynamicObject scheduleDb) {
		//获取分布式任务id 和 调度id，退出分布式调度
		Long jobId = scheduleDb.getLong("ysq_kd_jobid");
		Long planId = scheduleDb.getLong("ysq_kd_planid");
		//服务器调度接口
		ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
		scheduleManager.disableSchedule(planId.toString());
		scheduleManager.disableJob(jobId.toString());
		//停用计划
		scheduleDb.set("ysq_status", "no");
		SaveServiceHelper.update(scheduleDb);
	}
	

}
