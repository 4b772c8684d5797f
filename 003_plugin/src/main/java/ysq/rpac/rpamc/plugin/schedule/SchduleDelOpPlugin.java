/*
 * Deletes the platform scheduler job and plan linked to each process schedule record inside the
 * delete operation's transaction. The plan id and job id fields are requested before the operation
 * runs so that they are present on the records.
 */
package ysq.rpac.rpamc.plugin.schedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import ysq.rpac.rpamc.common.utils.ScheduleUtils;

public class SchduleDelOpPlugin extends AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Fields not listed here are not loaded onto the operation's records, so the transaction
        // step could not read the plan and job ids.
        e.getFieldKeys().add("ysq_kd_planid");
        e.getFieldKeys().add("ysq_kd_jobid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities=e.getDataEntities();
        List<String> jobIdList = new ArrayList<>();
        for(DynamicObject data: dataEntities){

            String planId = data.getString("ysq_kd_planid");
            String jobId=data.getString("ysq_kd_jobid");
            //调度任务删除的API。 此处做任务删除的操作
            ScheduleUtils.delTaskJob(jobId,planId);
        }
    }
}
