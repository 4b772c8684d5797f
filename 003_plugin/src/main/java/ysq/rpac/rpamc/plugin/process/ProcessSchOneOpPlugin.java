/*
 * Runs the save operation of the schedule-once form. A validator rejects rows whose code/version
 * pair has no process-version record. Inside the operation transaction, each remaining row is
 * turned into a pending, manually run job built from the version record and its process record.
 * The job is saved under the row's ysq_fid id and then handed to the job queue producer together
 * with the version's ysq_pro_change value.
 */
package ysq.rpac.rpamc.plugin.process;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqProcessConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.model.RpaJobVO;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

public class ProcessSchOneOpPlugin extends AbstractOperationServicePlugIn {
	private Log log = LogFactory.getLog(this.getClass());
	private static final String YSQ_SCH_PARAM = "ysq_sch_param";
	
	/**
	 * One producer instance from JobQueueProducer.getInstance is kept per plugin instance and used
	 * for every job queued here.
	 */
	private JobQueueProducer jobQueueProducer = JobQueueProducer.getInstance();

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Checks each entity separately, so a missing version fails only that row with the
		// "process does not exist" message.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity data : dataEntities) {
					String procCode = (String) data.getValue("ysq_proc_code");
					String procName = (String) data.getValue("ysq_proc_name");
					String procVer = (String) data.getValue("ysq_proc_ver");
					QFilter codeFilter = new QFilter("ysq_proc_code","=",procCode);
					QFilter versionFilter = new QFilter("ysq_proc_ver","=",procVer);
					boolean exists = QueryServiceHelper.exists(
							"ysq_rpa_process_ver",
							new QFilter[]{codeFilter, versionFilter});
					if(!exists) {
						this.addErrorMessage(data, String.format("流程不存在，不能调度一次。"));
					}

				}
			}
			
		});
		super.onAddValidators(e);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		for (DynamicObject data : dataEntities) {
			this.scheduleOne(data);
		}
	}

	private void scheduleOne(DynamicObject data) {
		Long fid = data.getLong("ysq_fid");
		String procParam = data.getString("ysq_sch_param_tag");
		String robotNoSel = data.getString("ysq_exec_robots_no_sel");
		String procCode = data.getString("ysq_proc_code");
		String procVer = data.getString("ysq_proc_ver");
		QFilter codeFilter = new QFilter("ysq_proc_code","=",procCode);
		QFilter versionFilter = new QFilter("ysq_proc_ver","=",procVer);
		DynamicObject procVerDB = QueryServiceHelper.queryOne(
				"ysq_rpa_process_ver",
				YsqProcessVerConstant.selAllFileds(),
				new QFilter[]{codeFilter, versionFilter});
		// If the version record is gone by the time the transaction runs, the row is skipped
		// without an error.
		if(null == procVerDB) {
			return;
		}
		Date now = new Date();
		List<Long> ids = new ArrayList<>();
		// The current user's id is read back through UserServiceHelper. Its "id" value is passed
		// as the jobType argument of buildOneJob.
		ids.add(RequestContext.get().getCurrUserId());
		RpaJobVO job = new RpaJobVO();
		// Marks the job with schedule type "manager" and produce type "manual_run". Priority and
		// schedule time are set right after, so the job is due immediately.
		job = this.buildOneJob(job,procVerDB,now,"manager","manual_run",
				((Map<?, ?>) UserServiceHelper.get(ids).get(0)).get("id").toString());
		job.setPriority("higher");
		job.setScheduleTime(now);
		job.setParameter(procParam);
		// Unless the range code is DEPTALL, the selected robot numbers are rewritten. Example:
		// "A1,,B2" becomes "-A1-,-B2-", because blank entries are skipped and the trailing comma
		// is removed. If every entry is blank, the result is an empty string.
		if(!RobotRangeEnums.DEPTALL.getCode().equals(robotNoSel)) {
			String robotSel = data.getString("ysq_robots_sel");
			StringBuilder robots = new StringBuilder();
			String[] split = robotSel.split(",");
			// each robot number is wrapped as "-no-" and joined with commas
			for (String robotNo : split) {
				if(StringUtils.isNotBlank(robotNo)) {
					robots.append("-");
					robots.append(robotNo);
					robots.append("-");
					robots.append(",");
				}
			}
			if(robots.length() > 0) {
				robots.deleteCharAt(robots.length()-1);
			}
			job.setExecRobotsNo(robots.toString());
		}else {
			job.setExecRobotsNo(robotNoSel);
		}
		String proChange = procVerDB.getString("ysq_pro_change");
		// The record's id is set to the ysq_fid generated by the form, so the saved job and the
		// queued job share one id.
		DynamicObject object = job.buildDynamicObject();
		object.set("id",fid);
		SaveServiceHelper.save(new DynamicObject[]{object});
		job.setFid(fid);
		// The job is queued only after the save call, together with the version's ysq_pro_change
		// value.
		jobQueueProducer.addJob(job, proChange);
	}

	/**
	 * Copies the version record's fields into the job. It sets status pending, timeouts, auto stop
	 * and retries to 0, and run times to 1. The job number is a random UUID, and the job order is
	 * the creation time in epoch milliseconds.
	 */
	private RpaJobVO buildOneJob(RpaJobVO job, DynamicObject processVerDb, Date now,
			String schType, String produceType,String jobType) {
		job.setWorkStatus(processVerDb.getString("ysq_work_status"));
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(now.getTime());
        job.setProduceType(produceType);
        job.setProcFid(processVerDb.getLong("id"));
    	job.setProcCode(processVerDb.getString("ysq_proc_code"));
        job.setProcName(processVerDb.getString("ysq_proc_name"));
        job.setProcFile(processVerDb.getString("ysq_proc_file"));
        job.setProcVer(processVerDb.getString("ysq_proc_ver"));
        job.setPublishTime(processVerDb.getDate("ysq_publish_time"));
        job.setOrgId(processVerDb.getLong("org"));
        job.setJobTime(now);
        job.setStatus(RpaJobStatusEnums.PENDING.getCode());
        job.setPendingTimeout(0);
        job.setRunningTimeout(0);
        job.setProcHandDoMin(null);
        job.setAutoStopTime(0);
        job.setFailTryTimes(0);
        job.setRunTimes(1);
        job.setJobType(jobType);
        job.setSchType(schType);
        job.setProcVerDesc(processVerDb.getString("ysq_proc_desc"));
        job.setStudioVer(processVerDb.getString("ysq_studio_ver"));
        QFilter codeFilter = new QFilter("ysq_proc_code","=",processVerDb.getString("ysq_proc_code"));
		// The job's comJobType comes from the process record with the same code, not from the
		// version record.
		DynamicObject model = QueryServiceHelper.queryOne(
				"ysq_rpa_process",
				YsqProcessConstant.selAllFileds(),
				new QFilter[]{codeFilter});
        job.setComJobType(model.getString("ysq_proc_type"));
		return job;
	}

	private String disposeParam(String param) {
		if(StringUtils.isNotBlank(param)) {
			return IsearchFileUtils.paramsBase64(param);
		}
		return null;
	}
	
}
