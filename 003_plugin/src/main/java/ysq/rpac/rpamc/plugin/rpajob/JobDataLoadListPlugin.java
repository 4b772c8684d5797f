/*
 * Changes how job rows are displayed, after the query has already filtered on the stored values.
 * beforePackageData runs over the whole page first and replaces numeric job types with user names
 * through UserUtils. packageData then formats each cell of the run-time and pending-time columns,
 * which hold seconds, through DateUtils.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * 作业管理
 */
public class JobDataLoadListPlugin extends AbstractListPlugin {

	public static final String YSQ_PENDING_TIME_DESC = "ysq_pending_time_desc";
	public static final String YSQ_RUN_TIME_SEC = "ysq_run_time_sec";
	private static Log log = LogFactory.getLog(JobDataLoadListPlugin.class);

	@Override
	public void packageData(PackageDataEvent e) {
		DynamicObject rowData = e.getRowData();
		dataEncapsulation(e, rowData);
	}
	@Override
	public void beforePackageData(BeforePackageDataEvent e){
		DynamicObjectCollection pageData = e.getPageData();
		for (DynamicObject data:pageData) {
			String jobType = data.getString("ysq_job_type");//self/plan/userId
			String currRobotName = data.getString("ysq_curr_robot_name");
			// Any value other than "plan" is tried as a user id; a non-numeric value makes
			// Long.valueOf throw, and that row keeps its original text with only a debug log
			// entry.
			if(!"plan".equals(jobType)){
				try{
					Long userId = Long.valueOf(jobType);
					String userName = UserUtils.getUserName(userId);
					data.set("ysq_job_type",userName);
				}catch (Exception exception){
					log.debug(exception.getMessage());
				}

			}
		}
	}

	private void dataEncapsulation(PackageDataEvent e, DynamicObject rowData) {
		// Only events raised for a column are formatted; the column key picks the DateUtils
		// method, and every other column keeps its default display.
		if (e.getSource() instanceof ColumnDesc) {
			ColumnDesc columnDesc = (ColumnDesc) e.getSource();
			String key = columnDesc.getKey();
			if (YSQ_RUN_TIME_SEC.equals(columnDesc.getKey())) {
				Long runTime = rowData.getLong(YSQ_RUN_TIME_SEC);
				String runTimeDes = DateUtils.secondToTimeFormat(runTime);
				e.setFormatValue(runTimeDes);
			}
			if ("ysq_pending_time".equals(columnDesc.getKey())) {
				Long pendingTime = rowData.getLong("ysq_pending_time");
				String pendingTimeDes = DateUtils.secondToTime(pendingTime);
				e.setFormatValue(pendingTimeDes);
			}
		}

	}

}
