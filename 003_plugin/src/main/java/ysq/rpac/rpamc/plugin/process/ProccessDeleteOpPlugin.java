/*
 * Runs as the service plug-in of the process delete operation, first blocking deletion and then
 * removing the data that hangs off each process. The validator loads each selected process, looks
 * up its pending jobs by process code and reports an error when one of them is already in the
 * robot pending queue. In the transaction step, beginOperationTransaction removes the scheduled
 * tasks of each process, deletes its schedules and versions with their attachments, removes the
 * process attachments, drops pending jobs from the job queue and deletes them, then calls the
 * schedule check with "stop". Processes that fail to load are skipped in both steps.
 */
package ysq.rpac.rpamc.plugin.process;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqRpaJobConstant;
import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.servicehelper.ProcessServiceHelper;
import ysq.rpac.rpamc.common.utils.ScheduleUtils;

public class ProccessDeleteOpPlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(ProccessDeleteOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // Errors are added against the individual data entity, so only a process with a queued
        // pending job is reported.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                for (ExtendedDataEntity data : dataEntities) {

                    String id = data.getValue("id").toString();

                    // A load failure is logged at debug level only and leaves the process
                    // unchecked rather than failing validation.
                    DynamicObject dynamicObject = null;
                    try {
                        dynamicObject = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_process");
                    } catch (Exception exception) {
                        log.debug(exception.getMessage());
                        dynamicObject = null;
                    }
                    if (null != dynamicObject) {
                        String proCode = dynamicObject.getString("ysq_proc_code");

                        QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
                        QFilter procCodeFilte = new QFilter("ysq_proc_code", "=", proCode);

                        DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(), new QFilter[]{statusFilter, procCodeFilte});
                        // Only jobs still PENDING are checked against the robot queue by job
                        // number; one message is added per queued job, so two queued jobs on one
                        // process give the same message twice.
                        for (DynamicObject job : jobsData) {
                            String jobNo = job.getString("ysq_job_no");
                            boolean isExist = RobotPendingJobProducer.getInstance().checkHasJob(jobNo, null);

                            if (isExist) {
                                addErrorMessage(data, String.format("%s流程有任务已加入处理队列，不能删除。", proCode));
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

        // list holds the process codes and procIds the matching record ids, filled only for
        // processes that load; they drive every delete below.
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> procIds = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            String id = data.get("id").toString();

            DynamicObject processObj = null;
            try {
                processObj = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_process");
            } catch (Exception exception) {
                log.debug(exception.getMessage());
                processObj = null;
            }
            if (null != processObj) {
                String procCode = processObj.get("ysq_proc_code").toString();

                //查询定时作业列表 并删除相关信息
                String felid = "ysq_kd_planid,ysq_kd_jobid";
                QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
                DynamicObjectCollection query = QueryServiceHelper.query("ysq_process_schedule", felid, new QFilter[]{qFilter});
                // Each schedule carries the platform plan and job ids, which
                // ScheduleUtils.delTaskJob uses to remove the scheduled task before the schedule
                // record itself is deleted.
                for (DynamicObject sch : query) {
                    Long jobId = sch.getLong("ysq_kd_jobid");
                    Long palinId = sch.getLong("ysq_kd_planid");
                    ScheduleUtils.delTaskJob(jobId.toString(),palinId.toString());
                }

                list.add(procCode);
                procIds.add(id);
            }
        }
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "in", list);
        QFilter[] filters = {procCodeFilter};
        // Schedule ids are loaded before the delete because attachments are removed by record id;
        // once the rows are deleted this filter would find nothing.
        DynamicObject[] schs = BusinessDataServiceHelper.load("ysq_process_schedule", "id", filters);
        for (DynamicObject sch : schs) {
            AttachmentServiceHelper.remove("ysq_process_schedule", sch.getLong("id"));
        }
        DeleteServiceHelper.delete("ysq_process_schedule", filters);

        QFilter procVerCodeFilter = new QFilter("ysq_proc_code", "in", list);
        QFilter[] verFilters = {procVerCodeFilter};
        // Versions follow the same order: attachments by id first, then the rows by process code.
        DynamicObject[] vers = BusinessDataServiceHelper.load("ysq_rpa_process_ver", "id", verFilters);
        for (DynamicObject ver : vers) {
            AttachmentServiceHelper.remove("ysq_rpa_process_ver", ver.getLong("id"));
        }
        DeleteServiceHelper.delete("ysq_rpa_process_ver", verFilters);

        // Only the attachments of the processes are removed here; the process rows themselves are
        // not deleted in this method.
        for (String procId : procIds) {
            AttachmentServiceHelper.remove("ysq_rpa_process", Long.valueOf(procId));
        }

        for (String procCode : list) {
            QFilter statusFilter = new QFilter("ysq_status", "=", RpaJobStatusEnums.PENDING.getCode());
            QFilter procCodeFilte = new QFilter("ysq_proc_code", "=", procCode);
            DynamicObjectCollection jobsData = QueryServiceHelper.query("ysq_rpa_job", YsqRpaJobConstant.selAllFileds(), new QFilter[]{statusFilter, procCodeFilte});
            // Each pending job is taken out of the job queue by its job number and its attachments
            // are removed before the delete below drops the rows.
            for (DynamicObject job : jobsData) {
                Long jobId = job.getLong("id");
                String jobNo = job.getString("ysq_job_no");

                JobQueueProducer.getInstance().removeJob(jobNo);

                AttachmentServiceHelper.remove("ysq_rpa_job", jobId);
            }
            // The delete filter matches only the current process code.
            DeleteServiceHelper.delete("ysq_rpa_job", new QFilter[]{procCodeFilte,statusFilter});
        }

        // Called once, after every process has been handled, with the argument "stop".
        ProcessServiceHelper.checkProcExistAndStartSchedule("stop");
    }
}
