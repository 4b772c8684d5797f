/*
 * Guards the toolbar buttons of the schedule list and changes how the process version column is
 * shown. registerListener routes clicks from the main toolbar to beforeItemClick, which checks the
 * selected rows for each button and cancels the click with a notification when a check fails. The
 * run-now button is always cancelled and replaced by a confirm dialog; its operation key goes into
 * the page cache under "contentChange", and confirmCallBack reads it back and runs the operation
 * when the user answers Yes. beforeCreateListDataProvider installs MyListDataProvider, which
 * rewrites "latest" in ysq_proc_ver to display text on each page of rows.
 */
package ysq.rpac.rpamc.plugin.schedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.LicenseVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/**
 * 调度列表插件：校验工具栏按钮操作，并转换流程版本的显示文本。
 */
public class SchduleListPlugin extends AbstractListPlugin {

    /**
     * Load failures are only logged at debug level, and the record is then treated as missing.
     */
    private Log log = LogFactory.getLog(this.getClass());

    /** 工具栏编码 **/
    private static final String KEY_MAINBAR = "toolbarap";
    /**
     * beforeItemClick picks its branch by comparing evt.getItemKey() with these item keys.
     */
    private static final String KEY_ENABLE = "tblenable";
    private static final String KEY_DISABLE = "tbldisable";
    private static final String YSQ_BARITEMAP = "ysq_baritemap";
    private static final String KEY_EDIT = "ysq_edit";
    private static final String YSQ_SHOW_JOB_LIST = "ysq_show_job_list";
    private static final String YSQ_BTN_APP_ADD="ysq_btn_app_add";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This registration is what makes beforeItemClick receive clicks from the toolbar.
        this.addItemClickListeners(KEY_MAINBAR);
    }

  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    // Every page the list fetches then goes through MyListDataProvider.getData.
    args.setListDataProvider(new MyListDataProvider());
  }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        if (StringUtils.equals(YSQ_BTN_APP_ADD, evt.getItemKey())) {
          final LicenseVO licenseVO = LicenseUtils.licenseNums();
          // Only the sum matters: csRobot 0 and robots 2 gives 2 and the click goes on, while the
          // click is cancelled only when the sum is exactly 0.
          final int i =licenseVO.getCsRobot()+licenseVO.getRobots();
          if (i==0){
            //无机器人，不能使用
            this.getView().showErrorNotification("无机器人许可，请先购买机器人许可并安装程序后使用。");
            // Cancelling the event stops the button's own operation, so no new schedule form
            // opens.
            evt.setCancel(true);
            return;
          }

        }
        //编辑按钮，仅能选1条数据编辑
        else if (StringUtils.equals(KEY_EDIT, evt.getItemKey())) {
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int size = selectedRows.size();
            // Only more than one row is rejected here, so a click with no rows selected passes
            // this check.
            if (size > 1) {
                this.getView().showTipNotification("只能选择一条数据。");
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(YSQ_BARITEMAP, evt.getItemKey())) {
            //立即执行
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();

            //判断选中的行个数
            int size = selectedRows.size();
            // Run-now needs exactly one row: an empty selection and a multi-row selection are each
            // cancelled with their own message.
            if (size <= 0) {
                this.getView().showTipNotification("请选择需要执行的调度。");
                evt.setCancel(true);
                return;
            }
            if (size > 1) {
                this.getView().showTipNotification("一次只能执行一个调度。");
                evt.setCancel(true);
                return;
            }
            String msg = String.format(("确定立即产生一条流程任务吗？"));
            // The click waits for the answer: confirmCallBack runs the item's operation on Yes.
            this.getPageCache().put("contentChange", evt.getOperationKey());
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("contentChange", this);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
            // The original click is cancelled on every path, so the operation runs only through
            // invokeOperation after Yes.
            evt.setCancel(true);
        } else if (StringUtils.equals(KEY_ENABLE, evt.getItemKey())) {
            //启用调度
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // First every selected schedule must share one status; only then is the first row's
            // status read, and it stands for all rows.
            boolean b = schCheckStatus(selectedRows);
            if (!b) {
                this.getView().showTipNotification("操作失败，请选择状态相同的调度进行批量操作。");
                evt.setCancel(true);
                return;
            }
            // With no rows selected, schCheckStatus returns true and this block is skipped, so the
            // click continues unchecked.
            if (CollectionUtils.isNotEmpty(selectedRows)) {
                // The row's string form is parsed as the schedule's primary key.
                Long schId = Long.valueOf(selectedRows.get(0).toString());
                DynamicObject dynamicObject = null;
                try {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(schId, "ysq_process_schedule");
                } catch (Exception e) {
                    log.debug(e.getMessage());
                    dynamicObject = null;
                }
                if (dynamicObject == null) {
                    this.getView().showTipNotification("数据不存在。");
                    evt.setCancel(true);
                    return;
                }
                String status = dynamicObject.getString("ysq_status");
                // "yes" is the enabled status; because all rows share the first row's status, one
                // enabled row means the whole selection is enabled.
                if (StringUtils.equals(status, "yes")) {
                    this.getView().showTipNotification("所选数据均是启用状态，无需启用。");
                    evt.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals(KEY_DISABLE, evt.getItemKey())) {
            //停用调度
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Same checks as enable, mirrored: here the status "no" (disabled) cancels the click.
            boolean b = schCheckStatus(selectedRows);
            if (!b) {
                this.getView().showTipNotification("操作失败，请选择状态相同的调度进行批量操作。");
                evt.setCancel(true);
                return;
            }
            if (CollectionUtils.isNotEmpty(selectedRows)) {
                Long schId = Long.valueOf(selectedRows.get(0).toString());
                DynamicObject dynamicObject = null;
                try {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(schId, "ysq_process_schedule");
                } catch (Exception e) {
                    log.debug(e.getMessage());
                    dynamicObject = null;
                }
                if (dynamicObject == null) {
                    this.getView().showTipNotification("数据不存在。");
                    evt.setCancel(true);
                    return;
                }
                String status = dynamicObject.getString("ysq_status");
                if (StringUtils.equals(status, "no")) {
                    this.getView().showTipNotification("所选数据均是停用状态，无需停用。");
                    evt.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals(YSQ_SHOW_JOB_LIST, evt.getItemKey())) {
            //查看流程执行记录
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();

            //判断选中的行个数
            int size = selectedRows.size();
            // Viewing job records needs exactly one selected schedule, and its string id is passed
            // to openJob.
            if (size <= 0) {
                this.getView().showTipNotification("请选择需要查看的任务。");
                evt.setCancel(true);
                return;
            }
            if (size > 1) {
                this.getView().showTipNotification("只能选择一条数据。");
                evt.setCancel(true);
                return;
            }
            ListSelectedRow row = selectedRows.get(0);
            openJob(row.toString());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Any other callback id or answer does nothing, and since the click was already cancelled
        // the operation never runs.
        if (StringUtils.equals("contentChange", e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation(this.getPageCache().get("contentChange"));
        }
    }

    /**
     * 查看任务的运行记录
     *
     * @param id 调度ID
     */
    private void openJob(String id) {
        // The cast assumes this list was opened with a ListShowParameter; its isAppOpen parameter
        // is passed on to the job list.
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("ysq_rpa_job");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObject schDb = null;
        try {
            // A load failure is logged and leaves schDb null, so the job list opens without an org
            // parameter.
            schDb = BusinessDataServiceHelper.loadSingle(id, "ysq_process_schedule");
        } catch (Exception e) {
            log.debug(e.getMessage());
            schDb = null;
        }
        // The map becomes the job list's custom params; "org" is set only when the schedule loads,
        // and its value is null when the schedule has no org.
        Map<String, Object > map = new HashMap<>(4);
        if (schDb != null) {
            DynamicObject org1 = schDb.getDynamicObject("org");
            Long orgId = null;
            if (null != org1) {
                orgId = org1.getLong("id");
            }
            map.put("org", orgId);
        }
        if(StringUtils.isNotBlank(isAppOpenParam)){
            map.put("isAppOpen", "true");
        }
        // ysq_sch_fid is set on every path, so a non-numeric id fails here even if the load above
        // failed quietly.
        map.put("ysq_sch_fid",Long.valueOf(id));
        listShowParameter.setCustomParams(map);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 调度-是否是同一状态
     * @param selectedRows 选中的行
     * @return 比较结果
     */
    private boolean schCheckStatus(ListSelectedRowCollection selectedRows) {
        // An empty selection returns true, so callers treat it as "same status".
        if (CollectionUtils.isNotEmpty(selectedRows)) {
            List<Long> list = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                Long schId = Long.valueOf(row.toString());
                list.add(schId);
            }
            // The first selected schedule's status is the reference that every other row is
            // compared with.
            Long oneId = list.get(0);
            DynamicObject oneSchDb = null;
            try {
                oneSchDb = BusinessDataServiceHelper.loadSingle(oneId, "ysq_process_schedule");
            } catch (Exception e) {
                log.debug(e.getMessage());
                oneSchDb = null;
            }
            if (oneSchDb == null) {
                // A missing first record also returns false, which callers report as mixed
                // statuses.
                return false;
            }
            String status = oneSchDb.getString("ysq_status");
            // One query reads the status of all selected ids. Example: ids 1 (yes), 2 (yes), 3
            // (no) returns false on id 3.
            QFilter qFilter = new QFilter("id", "in", list);
            DynamicObjectCollection schsDb = QueryServiceHelper.query("ysq_process_schedule", "ysq_status",
                    new QFilter[] {qFilter});
            for (DynamicObject schDb : schsDb) {
                String statusYesNo = schDb.getString("ysq_status");
                if (!StringUtils.equals(status, statusYesNo)) {
                    return false;
                }
            }
        }
        return true;
    }

  /**
   * As an inner class it is tied to this plugin instance and is created in
   * beforeCreateListDataProvider.
   */
  class MyListDataProvider extends ListDataProvider {
    private static final String YSQ_PROC_VER = "ysq_proc_ver";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {

      final DynamicObjectCollection rows = super.getData(start, limit);
      // The empty check also guards the rows.get(0) type lookup below.
      if (rows.isEmpty()){
        return rows;
      }
      // When the list's row type has no ysq_proc_ver property the rows pass through unchanged,
      // which avoids reading a field that isn't there.
      if (!rows.get(0).getDataEntityType().getProperties().containsKey(YSQ_PROC_VER)){
        return rows;
      }
      for (DynamicObject row : rows) {
        // Only the rows returned for display change; nothing in this provider saves them.
        if (row.getString(YSQ_PROC_VER).equals("latest")) {
          row.set(YSQ_PROC_VER, "始终调度最新版本");
        }
      }
      return rows;
    }
  }
}
