/*
 * Removes the log entries of queue data items during an item operation. A validator first sends a
 * one-row log query filtered by each item's ysq_item_no and flags the item if that query throws.
 * beginOperationTransaction then reads each item's number again by id and hands it to
 * EsUtils.delQueueItemEsLog. Only logs are removed here; this class deletes no item rows.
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

import ysq.rpac.rpamc.common.utils.EsUtils;

public class QueuesItemDelOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity data : dataEntities) {
                    Long id = (Long) data.getValue("id");
                    // An id with no stored item skips the probe and raises no error.
                    DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_queues_items", "ysq_item_no",
                            new QFilter[]{new QFilter("id", "=", id)});
                    if (object != null) {
                        QFilter qFilter = new QFilter("ysq_item_no", "=", object.getString("ysq_item_no"));
                        boolean error = false;
                        try {
                            LogORM logORM = LogORM.create();
                            // The query result is discarded; only whether it throws decides the
                            // outcome, so any exception counts as a log store failure.
                            logORM.query("ysq_queues_log", "ysq_queue_name", new QFilter[]{qFilter}, 0, 1);
                        } catch (Exception es) {
                            error = true;
                        }
                        if (error) {
                            // The flagged item is excluded from the operation, so its log deletion
                            // below is not reached.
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
            // 删除 队列日志
            DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_queues_items", "ysq_item_no",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (object != null) {
                // The item number, not the id, is the key the log entries are removed by.
                EsUtils.delQueueItemEsLog(object.getString("ysq_item_no"));
            }
        }
    }
}
