/*
 * Runs the delete operation for jobs. onPreparePropertys loads the status and job number that the
 * validator registered in onAddValidators reads. Jobs that pass validation reach
 * beginOperationTransaction, which removes each job's attachments and then deletes all of them in
 * a single DeleteServiceHelper call.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;

public class JobDelOpPlugin extends AbstractOperationServicePlugIn {

	/**
	*  操作前装载所需字段
	* @param e
	*/
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These keys make the fields available to data.getValue in the validator.
		e.getFieldKeys().add("ysq_status");
        e.getFieldKeys().add("ysq_job_no");
    }

	/**
	 * @Description: 删除前校验作业状态是否已结束
	 * @Param: [e]
	 * @return: void
	 **/
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				RowDataModel rowDataModel = new RowDataModel(entityKey, getValidateContext().getSubEntityType());

				for (ExtendedDataEntity data : dataEntities) {
					rowDataModel.setRowContext(data.getDataEntity());
					// 校验作业状态为成功、失败、停止、超时、取消
					String id = data.getValue("id").toString();
					String no = data.getValue("ysq_job_no").toString();
					String status = data.getValue("ysq_status").toString();
					// A job may be deleted only in one of six finished states: success, failed,
					// stopped, pending timeout, cancelled or run timeout; any other status adds an
					// error naming the job number.
					if (!RpaJobStatusEnums.SUCCESS.getCode().equals(status)
							&& !RpaJobStatusEnums.FAILED.getCode().equals(status)
							&& !RpaJobStatusEnums.STOPPED.getCode().equals(status)
							&& !RpaJobStatusEnums.PEND_OUTTIME.getCode().equals(status)
							&& !RpaJobStatusEnums.CANCELLED.getCode().equals(status)
							&& !RpaJobStatusEnums.RUN_OUTTIME.getCode().equals(status)) {
						addErrorMessage(data, String.format("%s状态未是结束、停止、异常。", no));
					}
				}
			}
		});
		super.onAddValidators(e);
	}

	/**
	*  事务开始时删除作业附件及作业
	* @param e
	*/
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		ArrayList<Long> ids = new ArrayList<>();
		for (DynamicObject data : dataEntities) {
			// Attachments are removed one job at a time, keyed by entity ysq_rpa_job and the job
			// id, before the job rows themselves are deleted.
			Long id = data.getLong("id");
			ids.add(id);
			AttachmentServiceHelper.remove("ysq_rpa_job", id);// 删除作业关联附件
		}
		// A blank ysq_rpa_job object is created only to obtain its entity type, which the bulk
		// delete takes together with the collected id array.
		DynamicObject jobObject = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_job");
		DeleteServiceHelper.delete(jobObject.getDataEntityType(), ids.toArray());// 删除作业
	}
}
