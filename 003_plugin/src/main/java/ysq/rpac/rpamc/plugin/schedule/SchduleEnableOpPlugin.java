/*
 * Enables process schedule records together with their plans and jobs in the platform scheduler,
 * the reverse of SchduleDisableOpPlugin. The validator adds an error for any record whose status
 * is already "yes" and names the schedule in the message. The transaction step reloads the records
 * by id to get their scheduler job and plan ids. It then enables the plan and then the job through
 * ScheduleManager, and saves each record with status "yes".
 */
package ysq.rpac.rpamc.plugin.schedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SchduleEnableOpPlugin extends AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Status and name must be prepared here, or the validator could not read them from the
        // operation's records.
        e.getFieldKeys().add("ysq_status");
        e.getFieldKeys().add("ysq_sch_name");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntities=this.getDataEntities();
                RowDataModel rowDataModel = new RowDataModel(this.entityKey, this.getValidateContext().getSubEntityType());
                for(ExtendedDataEntity data:dataEntities){
                    rowDataModel.setRowContext(data.getDataEntity());
                    String schName= data.getValue("id").toString();
                    schName=data.getValue("ysq_sch_name").toString();
                    String status= data.getValue("ysq_status").toString();
                    // "yes" marks an enabled schedule, so enabling it again gets an error message
                    // that names the schedule.
                    if( StringUtils.equals(status,"yes") ){
                        this.addErrorMessage(data,String.format( "%s调度已经是启用状态。",schName));
                    }

                }

            }
        });
        super.onAddValidators(e);
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //启用该自动调度
        DynamicObject[] dataEntities=e.getDataEntities();
        List<Long> idList = new ArrayList<>();
        for(DynamicObject data: dataEntities){
            Long id=data.getLong("id");
            idList.add(id);
        }
        // The job and plan ids are not prepared for this operation, so the records are loaded
        // again by their ids using an "in" filter over every id in the batch.
        QFilter schFilter=new QFilter("id","in",idList);
        String field="id,ysq_kd_jobid,ysq_kd_planid,ysq_status";
        DynamicObject[] load = BusinessDataServiceHelper.load(
                "ysq_process_schedule", field,
                new QFilter[]{schFilter});

        for(DynamicObject data: load){
            Long jobId=  (Long)data.get("ysq_kd_jobid");
            Long planId=   (Long) data.get("ysq_kd_planid");
            ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager .class);
            // The plan is enabled before its job, and each Long id is passed to the scheduler as a
            // string.
            scheduleManager.enableSchedule(planId.toString()); // 启用计划
            scheduleManager.enableJob(jobId.toString());
            //启用
            data.set("ysq_status","yes");
            SaveServiceHelper.update(data);
            }

        }
    private void updateSchdule(String id){
    }
    }
