// Stand-in for the host platform: the scheduler service (kd.bos.schedule.api), switching rows of sch_schedule and sch_job in the entity store.
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScheduleManager {

    private static Log log = LogFactory.getLog(ScheduleManager.class);

    public void enableSchedule(String id) {
        change("sch_schedule", id, "status", "1");
    }

    public void disableSchedule(String id) {
        change("sch_schedule", id, "status", "0");
    }

    public void enableJob(String id) {
        change("sch_job", id, "enable", Boolean.TRUE);
    }

    public void disableJob(String id) {
        change("sch_job", id, "enable", Boolean.FALSE);
    }

    private void change(String entity, String id, String field, Object value) {
        if (id == null || id.trim().isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id," + field,
                new QFilter[]{new QFilter("id", "=", id.trim())});
        if (rows.length == 0) {
            log.info(entity + " not found: " + id);
            return;
        }
        for (DynamicObject row : rows) {
            row.set(field, value);
        }
        SaveServiceHelper.update(rows);
    }
}
