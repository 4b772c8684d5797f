/*
 * Empties a queue: for each queue record in the operation, it deletes the queue's data items and
 * the log entries stored under the queue's name. A validator added in onAddValidators first probes
 * the log store for each queue and flags the record when the probe throws. Flagged records do not
 * reach the clearing in beginOperationTransaction. Both methods look the queue up again by id to
 * read ysq_queue_name, which is the key the log side uses.
 */
package ysq.rpac.rpamc.plugin.queues;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import ysq.rpac.rpamc.common.utils.EsUtils;

public class QueuesClearOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity data : dataEntities) {
                    Long id = (Long) data.getValue("id");
                    // The queue name comes from the stored row found by id; if no row matches, the
                    // record gets no log check and passes.
                    DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_queues", "ysq_queue_name",
                            new QFilter[]{new QFilter("id", "=", id)});
                    if (object != null) {
                        QFilter qFilter = new QFilter("ysq_queue_name", "=", object.getString("ysq_queue_name"));
                        boolean error = false;
                        try {
                            LogORM logORM = LogORM.create();
                            // This one-row query (start 0, limit 1) only tests whether the log
                            // store answers; its result is discarded and only whether it throws
                            // matters.
                            logORM.query("ysq_queues_log", "ysq_item_no", new QFilter[]{qFilter}, 0, 1);
                        } catch (Exception es) {
                            error = true;
                        }
                        if (error) {
                            // The error message keeps this record out of the operation, so its
                            // items and logs are left untouched.
                            this.addErrorMessage(data, "ES服务器错误");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            Long id = data.getLong("id");
            // 清空队列中的数据项
            QFilter qFilter = new QFilter("ysq_sourceId", "=", id);
            // Items belong to a queue through ysq_sourceId, which holds the queue id; every item
            // carrying that id is deleted.
            DeleteServiceHelper.delete("ysq_rpa_queues_items", new QFilter[]{qFilter});
            // 清空 队列日志
            DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_queues", "ysq_queue_name",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (object != null) {
                EsUtils.delQueueEsLog(object.getString("ysq_queue_name"));
            }
        }
    }
}
