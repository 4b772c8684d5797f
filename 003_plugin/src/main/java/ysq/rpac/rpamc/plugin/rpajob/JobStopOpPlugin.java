/*
 * Handles the "stop now" operation on RPA jobs by asking JobStatusCache to move each running job
 * to the stopping state. The validator rejects any job whose status is not running. It also
 * rejects a running job when handChacheStatusCheck reports that a change for it was already
 * submitted. beginOperationTransaction checks the status again and calls handChacheStatus for each
 * running job. The plugin itself writes nothing to the record.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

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

import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;

/**
 * 任务管理 - 立即停止
 */
public class JobStopOpPlugin extends AbstractOperationServicePlugIn{

	private static Log log = LogFactory.getLog(JobStopOpPlugin.class);
	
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

                for (ExtendedDataEntity data : dataEntities) {
                	
                	// Unlike the restart plugin, this validator works only on the operation's own
                	// data, so id, job number and status must be among the prepared fields.
                	rowDataModel.setRowContext(data.getDataEntity());
                	String id = data.getValue("id").toString();
                	String jobNo = data.getValue("ysq_job_no").toString();
                	String status = data.getValue("ysq_status").toString();
                	// Only running jobs can be stopped.
                	if (!RpaJobStatusEnums.RUNNING.getCode().equals(status)) {
                		addErrorMessage(data, String.format("数据状态只能是正在运行。"));
                	} else {
                		
                		// A true result means a status change for this job was already submitted,
                		// so the request is rejected.
                		boolean b = JobStatusCache.getInstance().handChacheStatusCheck(Long.valueOf(id), jobNo, status, this.getClass().getName());
                		if(b) {
                			addErrorMessage(data, String.format("修改动作已提交，请勿重复提交。"));
                		}
                	}
                	
                }
                
            }
        });

        super.onAddValidators(e);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		
		// 在提交事务开始之前，将正在运行的任务状态改为停止中
		DynamicObject[] dataEntities = e.getDataEntities();
		List<Map<String, Object>> rpaserSer = new ArrayList<>();
		for (DynamicObject data : dataEntities) {
			Long id = data.getLong("id");
			String jobNo = data.getString("ysq_job_no");
			String status = data.getString("ysq_status");
			// The status is checked again here, and only running jobs are changed.
			if (RpaJobStatusEnums.RUNNING.getCode().equals(status)) {
				try {
					// A failure is logged at debug level and the job is left as is; the operation
					// continues with the other jobs.
					JobStatusCache.getInstance().handChacheStatus(id, jobNo, RpaJobStatusEnums.STOPPING.getCode(), this.getClass().getName());
				}catch (Exception exception) {
					log.debug(
							"exc: 任务id：{}，jobNO：{}，要改成状态：{}，已提交，本次不提交队列。修改时间：{}",
							id,
							jobNo,
							status,
							new Date());
				}
			}

		}
	}
	
}
