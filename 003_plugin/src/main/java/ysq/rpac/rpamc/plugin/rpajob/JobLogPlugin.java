/*
 * Shows one RPA job's execution log in a paged entry grid, plus a header describing the job.
 * afterCreateNewData reads the job id from the form's custom parameters and loads the ysq_rpa_job
 * record. It then fills the grid with the first page of ysq_ueba_log rows matching the job number,
 * and counts all rows and window rows for that job. It records the grid's total row count, page
 * size and start index in the entity state, and createProInfo writes the header labels.
 * onGetControl swaps the grid for a MyEntryGridControl with split paging turned on, and the
 * refresh button reruns the form's refresh operation.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import java.sql.Timestamp;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RpaJobStatusEnums;
import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * 任务日志
 */
public class JobLogPlugin extends AbstractListPlugin{

	/**
	 * Receives the debug message when loading the job record fails in afterCreateNewData or
	 * createProInfo's type-id parse fails.
	 */
	private Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Key of the entry entity holding the log rows; the same key is registered as a custom control
	 * in initialize and intercepted in onGetControl.
	 */
	private static String ENTITY_KEY = "ysq_entryentity";
	private static String YSQ_LOG_DATE="ysq_log_date";
	private static String YSQ_LOG_CONTENT="ysq_log_content";
	private static String YSQ_LOG_COUNT="ysq_log_count";
	/**
	 * Of these toolbar keys, only YSQ_REFRESH is acted on in itemClick.
	 */
	private static String KEY_MAINBAR = "ysq_advcontoolbarap";
	private static String YSQ_PREVIOUS_PAGE = "ysq_previous_page";
	private static String YSQ_NEXT_PAGE = "ysq_next_page";
	private static String YSQ_REFRESH = "ysq_refresh";
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(KEY_MAINBAR);
		// 添加按钮点击事件监听
        this.addItemClickListeners("ysq_toolbarap");
	}
	
	/**
	 * Appends up to limit log rows, starting after offset rows, for the given job number, each as
	 * a new entry row with a formatted time and the message tag; existing rows are not cleared, so
	 * a caller that wants a fresh page must clear first. Example: limit 20, offset 40 asks for
	 * rows 41 to 60 of the query result.
	 */
	private void createEsToLog(String jobNo,int limit,int offset) {
		DynamicObjectCollection rows = null;
		rows = this.getModel().getEntryEntity(ENTITY_KEY);
		EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get(ENTITY_KEY);
		// The row type comes from the entity metadata so each new DynamicObject has the entry's
		// columns.
		EntryType entryType = (EntryType)entryProp.getItemType();
		
		LogORM logORM = LogORM.create();
		QFilter qFilter = new QFilter("ysq_job_no", "=", jobNo);
		long wincount = 0;
		DataSet ds = logORM.queryDataSet("ysq_ueba_log", "ysq_log_time,ysq_message_tag,ysq_action", new QFilter[]{qFilter},limit,offset);
		while (ds.hasNext()) {
            Row row = ds.next();
            Timestamp timestamp = row.getTimestamp("ysq_log_time");
            String messg = row.getString("ysq_message_tag");
            String messgTime = "";
            // A row with no timestamp keeps an empty date text rather than failing.
            if (timestamp != null) {
            	messgTime = DateUtils.timeStampToDate(timestamp.getTime(), "yyyy-MM-dd HH:mm:ss");
            }
            String action = row.getString("ysq_action");
            if (StringUtils.equals(action, "window")) {
            	wincount = wincount + 1;
            }
            DynamicObject entry = new DynamicObject(entryType);
            entry.set(YSQ_LOG_DATE,messgTime);
            entry.set(YSQ_LOG_CONTENT,messg);
            rows.add(entry);
        }
		// The dataset is closed once every row has been read.
		ds.close();
	}

	@Override
	public void initialize() {
		super.initialize();
		// Registers the grid key as a custom control, the same key onGetControl replaces with the
		// paged grid.
		this.getView().addCustomControls(new String[]{ENTITY_KEY});
		
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		
		EntryGrid grid = (EntryGrid)this.getView().getControl(ENTITY_KEY);
		// The first page holds 20 rows and starts at row index 0.
		int pageRow =  20;
		int startRowIndex =  0;
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Long id = null;
		// The caller passes the job id as a custom parameter, read here as text.
		String idText = customParams.get("id").toString();
		id = Long.valueOf(idText);
		// An id of zero means no job, so the form is left empty.
		if (id == null || new Long(0L).equals(id)) {
			return;
		}
		
		DynamicObject dbData = null;
		try {
			// A load failure is logged at debug level and treated as a missing job, leaving the
			// form empty.
			dbData = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_job");
		}catch (Exception exception) {
			log.debug(exception.getMessage());
			dbData = null;
        }
		
		if (dbData != null) {
			String jobNo = dbData.getString("ysq_job_no");
			// 加载第一页日志记录
			this.createEsToLog(jobNo,pageRow,startRowIndex);
			
			// 统计日志总数及窗口日志数
			LogORM logORM = LogORM.create();
			QFilter qFilter = new QFilter("ysq_job_no", "=", jobNo);
			// A second query over the same filter is used only for counting; it reads at most
			// 100000 rows, so both totals stop there.
			DataSet ds = logORM.queryDataSet("ysq_ueba_log", "ysq_log_time,ysq_message_tag,ysq_action", new QFilter[]{qFilter},100000,0);
			int length = 0,wincount = 0 ;
			while (ds.hasNext()) {
                Row row = ds.next();
                String action = row.getString("ysq_action");
                if (StringUtils.equals(action, "window")) {
                	wincount ++;
                }
                length ++;
            }
			ds.close();
			
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			dataEntity.set("ysq_job_no",jobNo);
			// Total rows, page size and start index are stored for the grid's paging. Example: 45
			// log rows with a page size of 20 give three pages.
			dataEntity.getDataEntityState().setEntryRowCount(ENTITY_KEY, length);
			dataEntity.getDataEntityState().setEntryPageSize(ENTITY_KEY, pageRow);
			dataEntity.getDataEntityState().setEntryStartRowIndex(ENTITY_KEY, startRowIndex);
			
			this.createProInfo(dbData,length,wincount);
			
		}
		
	}
	
	/**
	 * Fills the header labels from the job record. A null record leaves the times, run time, type
	 * and status empty and the process and schedule names null, while the count label is still
	 * written.
	 */
	private void createProInfo(DynamicObject jobDb ,int length ,int wincount) {
		Long id = null;
		String procName = null;
		String schName = null;
		String startTime = "";
		String endTime = "";
		String jobNo = "";
		String runTime = "";
		String jobType = "";
		String status = "";
		if (jobDb != null) {
			procName = jobDb.getString("ysq_proc_name");
			schName = jobDb.getString("ysq_sch_name");
			jobNo = jobDb.getString("ysq_job_no");
			runTime = jobDb.getString("ysq_run_time_sec");
			// Run time is stored as a seconds string and turned into display text by
			// DateUtils.secondToTime.
			if (StringUtils.isNotBlank(runTime)) {
				runTime = DateUtils.secondToTime(Long.valueOf(runTime));
			}
			jobType = jobDb.getString("ysq_job_type");
			// "plan" is shown as 计划; any other value is treated as a user id and shown as that
			// user's name, and non-numeric text is left as it is. JobRestartOpPlugin stores the
			// restarting user's id in this field.
			if (StringUtils.equals("plan", jobType)) {
				// 计划
				jobType = "计划";
			} else {
				String jobTypeId = jobDb.getString("ysq_job_type");
				Long typeId = null;
				try {
					typeId = Long.valueOf(jobTypeId);
				}catch (Exception e) {
					log.info("获取用户jobTypeId失败。");
				}
				if (typeId != null) {
					jobType = UserUtils.getUserName(typeId);
				}
			}
			status = jobDb.getString("ysq_status");
			// The stored status code is mapped to its display text.
			status = RpaJobStatusEnums.getValue(status);
			// 开始、结束时间
			Date start = jobDb.getDate("ysq_robot_start_time");
			if (start != null) {
				startTime = DateUtils.formatDate(start, "yyyy-MM-dd HH:mm:ss");
			}
			Date end = jobDb.getDate("ysq_robot_end_time");
			if (end != null) {
				endTime = DateUtils.formatDate(end, "yyyy-MM-dd HH:mm:ss");
			}
		}
		IDataModel model = this.getModel();
		
		Label procNameLa = (Label) this.getView().getControl("ysq_proc_name");
		Label schNameLa = (Label) this.getView().getControl("ysq_sch_name");
		Label startTimeLa = (Label) this.getView().getControl("ysq_start_time");
		Label endTimeLa = (Label) this.getView().getControl("ysq_end_time");
		Label runTimeLa = (Label) this.getView().getControl("ysq_run_time_sec");
		Label jobTypeLa = (Label) this.getView().getControl("ysq_job_type");
		Label statusLa = (Label) this.getView().getControl("ysq_status");
		Label logCountLa = (Label) this.getView().getControl(YSQ_LOG_COUNT);
		
		procNameLa.setText(procName);
		schNameLa.setText(schName);
		startTimeLa.setText(startTime);
		endTimeLa.setText(endTime);
		runTimeLa.setText(runTime);
		jobTypeLa.setText(jobType);
		statusLa.setText(status);
		// 日志记录总数
		int runLog = length - wincount;
		String logMsg = String.format("运行日志%s条，窗口日志%s条",runLog,wincount);
		logCountLa.setText(logMsg);
		
		
		// The job number is also written to the model field, not just a label.
		model.setValue("ysq_job_no", jobNo);
		
	}
	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		
		// Only the log grid is replaced; every other control keeps the platform default.
		if (StringUtils.equals(e.getKey(), ENTITY_KEY)) {
            MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(ENTITY_KEY);
            entryGrid.setEntryKey(ENTITY_KEY);
            entryGrid.setSplitPage(true);
            Control oldGrid = e.getControl();
            // When the event carries no control, the grid is searched for in the form's control
            // tree.
            if (oldGrid == null) {
                oldGrid = findControl(ENTITY_KEY);
            }
            if (oldGrid instanceof EntryGrid) {
                // The old grid's child items are copied so its columns carry over to the
                // replacement.
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        
		}
		
	}
	
	private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return findControl(key, root.getItems());
    }
	
	/**
	 * Depth-first search through nested containers; returns the first control with a matching key,
	 * or null if none matches.
	 */
	private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }

            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// 点击主界面上按钮时要处理的事件
		if (StringUtils.equals(YSQ_REFRESH, evt.getItemKey())) {
			// Reruns the form's refresh operation.
			this.getView().invokeOperation("refresh");
		}
		
	}
	
	
}
