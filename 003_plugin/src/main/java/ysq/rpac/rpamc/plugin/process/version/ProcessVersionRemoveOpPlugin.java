/*
 * Guards and carries out the deletion of process versions. The validator blocks a version when its
 * process code has a pending job that the robot pending queue already holds. The transaction step
 * handles each version that loads: it removes the scheduled task jobs and plans, the schedule
 * records with their attachments, and that exact version's pending jobs from the job queue cache
 * and the database. It then deletes the version rows and calls checkProcExistAndStartSchedule with
 * "stop".
 */
package ysq.rpac.rpamc.plugin.process.version;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.model.dto.ProcessVersionDTO;
import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;

public class ProcessVersionRemoveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator attaches its errors to each selected entity before the
        // transaction step runs.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity data : dataEntities) {
                    // 获取流程版本id
                    String id = data.getValue("id").toString();
                    // 读取流程版本数据
                    DynamicObject dynamicObject = null;
                    try {
                        // A version that fails to load is treated as missing and passes validation
                        // unchecked.
                        dynamicObject = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_process_ver");
                    } catch (Exception exception) {
                        dynamicObject = null;
                    }

                    if (null != dynamicObject) {
                        String proCode = dynamicObject.getString("ysq_proc_code");

                        // Pending jobs are matched by process code only, so a queued job of any
                        // version of the same process blocks deleting this version.
                        QFilter statusFilter = new QFilter("ysq_status", QCP.equals, RpaJobStatusEnums.PENDING.getCode());
                        QFilter procCodeFilte = new QFilter("ysq_proc_code", QCP.equals, proCode);

                        DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job",
                                YsqRpaJobConstant.selAllFileds(),
                                new QFilter[]{statusFilter, procCodeFilte});
                        for (DynamicObject job : jobsData) {
                            String jobNo = job.getString("ysq_job_no");
                            String version = job.getString("ysq_proc_ver");
                            //查询消息队列中是否存在数据
                            boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo, null);
                            if (isExist) {
                                addErrorMessage(data,String.format("%s流程有任务已加入处理队列，不能删除。",proCode+"v"+version));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The first loop collects the code, version and id of each version that loads. Versions
        // that fail to load are left out of every later step, including the final delete.
        DynamicObject[] dataEntities = e.getDataEntities();
        ArrayList<ProcessVersionDTO> list = new ArrayList<>();
        ArrayList<String> procIds = new ArrayList<>();

        // 该版本的流程如果存在定时调度信息，删除作业和命令计划
        for (DynamicObject data : dataEntities) {
            // 获取流程版本id
            String id = data.get("id").toString();
            // 读取流程版本数据
            DynamicObject processObj = null;
            try {
                processObj = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_process_ver");
            } catch (Exception exception) {
                processObj = null;
            }
            if (null != processObj) {
                String procCode = processObj.get("ysq_proc_code").toString();
                String procVersion =  processObj.get("ysq_proc_ver").toString();

                // 如果有定时调度信息，删除调度的作业和命令计划
                String felid = "ysq_kd_planid,ysq_kd_jobid";
                QFilter codeFilter = new QFilter("ysq_proc_code" , QCP.equals , procCode);
                QFilter versionFilter = new QFilter("ysq_proc_ver" , QCP.equals , procVersion);
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_process_schedule", felid, new QFilter[]{codeFilter, versionFilter});
                for (DynamicObject sch : query) {
                    Long jobId = sch.getLong("ysq_kd_jobid");
                    Long palinId = sch.getLong("ysq_kd_planid");
                    ScheduleUtils.delTaskJob(jobId.toString(),palinId.toString());
                }
                list.add(new ProcessVersionDTO(procCode, procVersion));
                procIds.add(id);
            }
        }

        // 删除和流程版本相关的定时调度信息
        for (ProcessVersionDTO processVersionDTO : list) {
            QFilter codeFilter = new QFilter("ysq_proc_code",QCP.equals , processVersionDTO.getProcCode());
            QFilter versionFilter = new QFilter("ysq_proc_ver", QCP.equals , processVersionDTO.getProcVersion());
            QFilter[] filters = new QFilter[] {codeFilter, versionFilter};
            // Attachments are removed per schedule id first, then all schedules matching the code
            // and version are deleted in one call.
            DynamicObject[] schs = BusinessDataServiceHelper.load("ysq_process_schedule", "id", filters);
            for (DynamicObject sch : schs) {
                AttachmentServiceHelper.remove("ysq_process_schedule", sch.getLong("id"));
            }
            DeleteServiceHelper.delete("ysq_process_schedule", filters);
        }

        // 删除和流程版本相关的待执行的任务
        for (ProcessVersionDTO processVersionDTO : list) {
            // The version is matched too, so only this version's pending jobs are removed.
            QFilter statusFilter = new QFilter("ysq_status", QCP.equals, RpaJobStatusEnums.PENDING.getCode());
            QFilter procCodeFilter = new QFilter("ysq_proc_code", QCP.equals,processVersionDTO.getProcCode());
            QFilter versionFilter = new QFilter("ysq_proc_ver", QCP.equals, processVersionDTO.getProcVersion());

            DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job",
                    YsqRpaJobConstant.selAllFileds(),
                    new QFilter[]{statusFilter , procCodeFilter , versionFilter});
            // Each pending job is dropped from the JobQueueProducer cache by its number and loses
            // its attachments before the rows are deleted with the same three filters.
            for (DynamicObject job : jobsData) {
                Long jobId = job.getLong("id");
                String jobNo = job.getString("ysq_job_no");
                // 移除缓存的作业
                JobQueueProducer.getInstance().removeJob(jobNo);
                // 移除作业的附件
                AttachmentServiceHelper.remove("ysq_rpa_job",jobId);
            }
            DeleteServiceHelper.delete("ysq_rpa_job" , new QFilter[]{procCodeFilter,versionFilter,statusFilter});

        }

        // 删除版本后，检查流程库是否有流程，没有流程就需要停止调度服务
        DeleteServiceHelper.delete("ysq_rpa_process_ver", new QFilter[]{new QFilter("id", QCP.in, procIds)});
        // Runs after the version rows are deleted, so the check sees the library without them.
        ProcessServiceHelper.checkProcExistAndStartSchedule("stop");
    }
}
