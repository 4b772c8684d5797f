/*
 * Implements the cancel operation for RPA jobs. onPreparePropertys makes the status and job number
 * available to the later steps. The validator rejects any job that is not pending, that the robot
 * pending-job producer already holds, or that already has a change submitted in the job status
 * cache. beginOperationTransaction then asks the status cache to move each still-pending job to
 * the cancelled code. Exceptions in that last step are only logged at debug level, and the loop
 * carries on with the remaining rows.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.status.job.core.JobStatusCache;

/**
 * <p>
 * 描 述: 取消任务的 操作插件 · JobCancelOpPlugin
 */
public class JobCancelOpPlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(JobCancelOpPlugin.class);

    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Adds ysq_status and ysq_job_no to the loaded fields so that the validator and
        // beginOperationTransaction can read them.
        e.getFieldKeys().add("ysq_status");
        e.getFieldKeys().add("ysq_job_no");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                RowDataModel rowDataModel = new RowDataModel(entityKey, this.getValidateContext().getSubEntityType());
                for (ExtendedDataEntity data : dataEntities) {
                    rowDataModel.setRowContext(data.getDataEntity());
                    String id = data.getValue("id").toString();
                    String jobNo = data.getValue("ysq_job_no").toString();
                    String status = data.getValue("ysq_status").toString();
                    // 手工校验1：状态必须是待运行
                    if (!RpaJobStatusEnums.PENDING.getCode().equals(status)) {
                        addErrorMessage(data, String.format("\u6570\u636e\u72b6\u6001\u53ea\u80fd\u662f\u7b49\u5f85\u8fd0\u884c\u3002"));
                    }else if (RpaJobStatusEnums.PENDING.getCode().equals(status)) {
                        // 手工校验2：任务不会在任务队列中
                        boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo, null);
                        // A job number still found by the pending-job producer counts as already
                        // claimed, and the row is rejected.
                        if (isExist) {
                            addErrorMessage(data, String.format("\u4efb\u52a1\u5df2\u88ab\u9886\u53d6\uff0c\u4ec5\u7b49\u5f85\u8fd0\u884c\u4e2d\u7684\u6d41\u7a0b\u4efb\u52a1\u53ef\u6267\u884c\u53d6\u6d88\u64cd\u4f5c\u3002"));
                        } else {
                            // Otherwise the status cache is checked with the current status. A
                            // true result means a change for this job was already submitted, and
                            // the row is rejected to block a duplicate submission.
                            boolean b = JobStatusCache.getInstance().handChacheStatusCheck(Long.valueOf(id), jobNo,
                                    status, this.getClass().getName());
                            if(b){
                                addErrorMessage(data, String.format("\u4fee\u6539\u52a8\u4f5c\u5df2\u63d0\u4ea4\uff0c\u8bf7\u52ff\u91cd\u590d\u63d0\u4ea4\u3002"));
                            }
                        }
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> errStrs = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            Long id = data.getLong("id");
            String jobNo = data.getString("ysq_job_no");
            String status= data.getString("ysq_status");
            // Status is checked again on the entities in the transaction, so only rows that are
            // still pending are passed to the cache together with the cancelled code and this
            // class name.
            if(RpaJobStatusEnums.PENDING.getCode().equals(status)){
                try {
                    JobStatusCache.getInstance().handChacheStatus(id, jobNo,
                            RpaJobStatusEnums.CANCELLED.getCode(), this.getClass().getName());
                } catch (Exception e1) {
                    // The exception is swallowed after logging, so this plugin leaves that job
                    // unchanged and the loop goes on to the next row.
                    log.debug("exc: \u4efb\u52a1id\uff1a{}\uff0cjobNO\uff1a{}\uff0c\u8981\u6539\u6210\u72b6\u6001\uff1a{}\uff0c\u5df2\u63d0\u4ea4\uff0c\u672c\u6b21\u4e0d\u63d0\u4ea4\u961f\u5217\u3002\u4fee\u6539\u65f6\u95f4\uff1a{}",
                            id, jobNo, status, new Date());
                }
            }
        }
    }

}
