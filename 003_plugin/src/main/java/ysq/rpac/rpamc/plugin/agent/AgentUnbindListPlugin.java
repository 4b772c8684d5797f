/*
 * Drives a list page of RPA agent records (form "ysq_rpa_agent"): it unbinds, binds, opens agent
 * details, moves agents to another organization and downloads the client, each from a toolbar
 * button or a hyperlink. The custom show parameter "isAppOpen" switches the page into a restricted
 * mode; each list event hook checks it on its own. In that mode the organization column and
 * filters are removed, only standard robots are queried, and the bind and change-org buttons are
 * hidden. Dialogs opened here report back through closedCallBack, which refreshes the list.
 * Unbinding is held back by a confirm box, and confirmCallBack replays the held operation.
 */
package ysq.rpac.rpamc.plugin.agent;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.RoborDataStatusEnums;
import ysq.rpac.rpamc.common.enums.RobotTypeEnums;
import ysq.rpac.rpamc.common.task.AgentChangeTask;

public class AgentUnbindListPlugin extends AbstractListPlugin {
    /**
     * Shared by every instance of the plugin; only the unbind load failure writes to it.
     */
    private static Log log = LogFactory.getLog(AgentUnbindListPlugin.class);
    /**
     * 主工具栏
     */
    public static final String KEY_MAINBAR = "toolbarap";
    /**
     * 解绑
     */
    public static final String YSQ_BTN_UNBOUND = "ysq_btn_unbound";
    /**
     * Toolbar item keys, form ids and close-callback ids; itemClick, beforeItemClick and
     * closedCallBack compare event keys against these strings, so they must match the form design.
     */
    public static final String YSQ_BTN_EDIT = "ysq_btn_edit";
    public static final String YSQ_RPA_AGENT_EDIT = "ysq_rpa_agent_edit";
    public static final String YSQ_BTN_DETAIL = "ysq_btn_detail";
    public static final String YSQ_RPA_AGENT_INFO = "ysq_rpa_agent_info";
    /**
     * Serves as the callback id for both the agent info dialog and the change-org dialog, so both
     * refresh the list in the same way when they close with data.
     */
    public static final String YSQ_CLOSEBACK_AGENTINFO = "ysq_closeback_agentinfo";
    public static final String YSQ_CLOSEBACK_BOUND = "ysq_closeback_bound";
    public static final String YSQ_BTN_BOUND = "ysq_btn_bound";
    public static final String YSQ_BTN_DOWNLOAD = "ysq_btn_download";
    /**
     * 新建界面
     */
    public static final String YSQ_RPA_AGENT_CREATE = "ysq_rpa_agent_create";
    public static final String BILLLISTAP = "billlistap";
    public static final String REFRESH = "refresh";


    /**
     * Kept private, unlike the other keys, but it is also hidden by its literal value in
     * afterBindData.
     */
    private static final String ITEM_CHANGE_ORG = "ysq_changeorg";
    public static final String YSQ_RPA_AGENT_ORGS = "ysq_rpa_agent_orgs";
    /**
     * 注册工具栏点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Without this registration itemClick and beforeItemClick never fire for the main
        // toolbar's buttons.
        super.registerListener(e);
        this.addItemClickListeners(KEY_MAINBAR);
    }

    /**
     * 事件：在构建列表列之前触发，可设置列表实际显示的列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        // Any non-blank value turns restricted mode on; the value itself is never read.
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            List<IListColumn> listColumns = args.getListColumns();
            Iterator<IListColumn> iterator = listColumns.iterator();
            // Removes through the iterator so the list can shrink while being walked; every column
            // bound to "org.name" is dropped.
            while (iterator.hasNext()) {
                IListColumn next = iterator.next();
                //组织
                if(StringUtils.equals(next.getListFieldKey(),"org.name")) {
                    iterator.remove();
                }
            }
        }
    }


    /**
     * 事件：过滤栏初始化，可用做首次加载过滤设置默认查询条件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object dptIdParam = showParameter.getCustomParam("dptIds");
        Object dataStatusParam = showParameter.getCustomParam("dataStatus");
        List agentTypeParam = (List) showParameter.getCustomParam("agentType");
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");

        // In restricted mode the organization and agent type filters are removed, because
        // setFilter already fixes the agent type and clears the organization filter.
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
            while (iterator.hasNext()) {
                FilterColumn next = iterator.next();
                String fieldName = next.getFieldName();
                //组织 、代理类型下拉框
                if(StringUtils.equals(fieldName,"ysq_agent_type")||StringUtils.equals(fieldName,"org.name")){
                    iterator.remove();
                }
            }
        }

        Long dptId = null;
        //组织过滤
        FilterColumn orgColumn = args.getFilterColumn("org.name");
        // The parameter may arrive as any object; its string form is parsed as a Long, so 42 or
        // "42" both become the default "42", and a non-numeric value throws NumberFormatException.
        if (dptIdParam != null) {
            dptId = Long.valueOf(dptIdParam.toString());
        }
        // A default is applied only when both the parameter and the filter column exist, so the
        // org default is skipped in restricted mode, where the org filter was just removed.
        if (orgColumn != null && dptId != null) {
            //设置过滤条件的默认值
            orgColumn.setDefaultValues(new Object[]{ dptId.toString()});
        }

        String dataStatus = null;
        FilterColumn dataStatusColumn = args.getFilterColumn("ysq_data_status");
        if (dataStatusParam != null) {
            dataStatus = dataStatusParam.toString();
        }
        if (dataStatus != null && dataStatusColumn != null) {
            dataStatusColumn.setDefaultValues(new Object[]{ dataStatus});
        }

        FilterColumn agentTypeColumn = args.getFilterColumn("ysq_agent_type");

        // The whole list is handed over as defaults, so a list like ["robot","studio"] preselects
        // both types.
        if (agentTypeParam != null && agentTypeColumn != null) {
            //使用List类型defaultValues，进行默认数据加载
            agentTypeColumn.setDefaultValues(agentTypeParam);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            // Adds this filter to the list query on every load in restricted mode, whatever the
            // user picks in the filter bar.
            QFilter standRobotFilter=new QFilter("ysq_agent_type","=",RobotTypeEnums.STANDARD_ROBOT.getCode());
            e.addCustomQFilter(standRobotFilter);
            // Clearing the main organization filter lets records from every organization show,
            // since the org filter and column are hidden in this mode.
            e.setMainOrgQFilter(null);
        }
    }

    /**
     * 数据绑定后事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String isAppOpenParam = (String) showParameter.getCustomParam("isAppOpen");
        if (StringUtils.isNotBlank(isAppOpenParam)) {
            //不允许创建
            this.getView().setVisible(false, new String[]{"ysq_btn_bound"});
            //不允许切换
            this.getView().setVisible(false, new String[]{"ysq_changeorg"});
            //做一些提示
            FilterContainer filterContainer = (FilterContainer) this.getView().getControl("filtercontainerap");
            // The filter container may not exist on this form; the tip text is set only if it
            // does.
            if(filterContainer!=null){
                Tips ctlTips = filterContainer.getCtlTips();
                ctlTips.setContent(new LocaleString("对机器人的整体管理。可点击”客户端下载“进行下载。"));
            }
        }
    }
    /**
     *  按钮点击前事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        //解绑
        if (StringUtils.equals(YSQ_BTN_UNBOUND, evt.getItemKey())) {
            agentUnbind(evt);
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("ysq_agent_no".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the list's default hyperlink action, so only the modal below opens.
            args.setCancel(true);
            //编辑点击
            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            if(hyperLinkClickEvent!=null){
                ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
                if(currentRow!=null) {
                    Object primaryKeyValue = currentRow.getPrimaryKeyValue();
                    if(primaryKeyValue!=null){
                        // The row's primary key is passed to the info form as the custom parameter
                        // "id".
                        Long lid = Long.valueOf(primaryKeyValue.toString());
                        Map<String,Object> map=new HashMap<>();
                        map.put("id",lid);
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId(YSQ_RPA_AGENT_INFO);
                        showParameter.setCustomParams(map);
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        // Closing the dialog with return data refreshes the list through
                        // closedCallBack.
                        showParameter.setCloseCallBack(new CloseCallBack(this, YSQ_CLOSEBACK_AGENTINFO));
                        this.getView().showForm(showParameter);
                    }
                }
            }
        }
    }

    /**
     * 解绑
     * @param evt
     */
    private void agentUnbind(BeforeItemClickEvent evt) {
        BillList list = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        int size = selectedRows.size();

        // More than one selected row cancels the click; with none selected, the loop below finds
        // nothing, no confirm box is shown and the click is not cancelled.
        if (size > 1) {
            this.getView().showTipNotification("只能选择一条数据。");
            evt.setCancel(true);
            return;
        }

        String msg = "";
        DynamicObject dynamicObject = null;

        // The loop runs at most once here, because size is already known to be 0 or 1.
        for (ListSelectedRow row : selectedRows) {
            String id = row.toString();
            if (StringUtils.isNotBlank(id)) {
                Long lid = Long.valueOf(id);
                // Loading errors are logged at debug level and leave dynamicObject null, which
                // skips the confirm box below.
                try {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(lid, "ysq_rpa_agent");
                } catch (Exception e) {
                    log.debug(e.getMessage());
                    dynamicObject = null;
                }
            }
        }

        // The click waits for the answer: confirmCallBack runs the item's operation on Yes.
        if (dynamicObject != null) {
            String status = dynamicObject.getString("ysq_data_status");
            //运行中不允许解绑
            if (StringUtils.equals(status, RoborDataStatusEnums.RUNNING.getCode())) {
                this.getView().showTipNotification("当前客户端正在运行中，无法解绑，请稍后再试。");
                evt.setCancel(true);
                return;
            }
            String type = dynamicObject.get("ysq_agent_type").toString();

            msg = typeToRetMsg(type);
            // The callback id is the clicked item's operation key, which confirmCallBack later
            // invokes by that name.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(evt.getOperationKey(),this);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,confirmCallBacks);
            evt.setCancel(true);
        }

    }

    /**
     * 根据AgentType返回不同的提示信息
     * @param type
     * @return
     */
    private String typeToRetMsg(String type) {
        // Maps the stored agent type code to a confirm text; an unknown code returns the empty
        // string, so the confirm box has no message.
        String msg = "";
        if (StringUtils.equals(type, "robot")) {
            msg = "确定要解绑该无人值守机器人吗？";
        } else if (StringUtils.equals(type, "assistant")) {
            msg = "解绑该有人值守机器人将取消其使用权。确定要解绑吗？";
        } else if (StringUtils.equals(type, "studio")) {
            msg = "解绑该设计器将取消其使用权。确定要解绑吗？";
        } else if (StringUtils.equals(type, "standardRobot")) {
            msg = "确定要解绑该通用场景机器人吗？";
        }
        return msg;
    }
    /**
     * 点击
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        //绑定
        if (StringUtils.equals(YSQ_BTN_BOUND, evt.getItemKey())) {
            //新建弹窗
            FormShowParameter showParameter = new FormShowParameter();
            // Opens the create form as a modal; YSQ_CLOSEBACK_BOUND makes closedCallBack show a
            // success notice and refresh.
            showParameter.setFormId(YSQ_RPA_AGENT_CREATE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this,YSQ_CLOSEBACK_BOUND));
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(ITEM_CHANGE_ORG, evt.getItemKey())) {
            //1、判断数据
            //获取列表对象
            BillList list = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int size = selectedRows.size();
            // Changing the organization needs at least one selected row; unlike unbinding, several
            // rows are allowed.
            if (size == 0) {
                this.getView().showTipNotification("请选择要执行的数据。");
                return;
            }
            ArrayList<Long> ids = new ArrayList<>();
            // Builds two views of the same ids: idsSb is the comma-joined string for the dialog,
            // such as "101,102," with a trailing comma, and ids is the list used in the query.
            StringBuilder idsSb = new StringBuilder();
            for (ListSelectedRow row : selectedRows) {
                String id = row.toString();
                if (StringUtils.isNotBlank(id)) {
                    idsSb.append(id);
                    idsSb.append(",");
                    ids.add(Long.valueOf(id));
                }
            }
            //检查是否包含 通用场景机器人
            //(agenttype=standardRobot and agentid in ids)
            QFilter  agentTypeFilter = new QFilter("ysq_agent_type","=",RobotTypeEnums.STANDARD_ROBOT.getCode());
            agentTypeFilter.and("id","in",ids);

            // One query checks all selected ids at once: if any of them is a standard robot, the
            // whole transfer is refused.
            boolean exists = QueryServiceHelper.exists("ysq_rpa_agent", new QFilter[]{agentTypeFilter});
            if(exists){
                this.getView().showTipNotification("所选数据包含“通用场景机器人”类型，通用场景机器人不可转移。");
                return;
            }

            //弹窗
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(YSQ_RPA_AGENT_ORGS);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //把ids带入
            showParameter.setCustomParam("agentIds", idsSb.toString());
            showParameter.setCloseCallBack(new CloseCallBack(this,YSQ_CLOSEBACK_AGENTINFO));
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(YSQ_BTN_DOWNLOAD, evt.getItemKey())) {
            //跳转到下载链接
            this.getView().openUrl("https://cosmicpatch.kingdee.com/download/constellation//cosmic_rpa_cloud/CosmicRPACloud.V6.0.0_2023.3.2.0.zip");
        }
    }


    /**
     * 只选择一条数据
     * @param evt
     * @return
     */
    private boolean checkRows(BeforeItemClickEvent evt) {
        // Returns true only when exactly one row is selected; zero or several rows show a tip,
        // cancel the click and return false.
        BillList list = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        int size = selectedRows.size();

        if (size > 1) {
            this.getView().showTipNotification("只能选择一条数据。");
            evt.setCancel(true);
            return false;
        }
        if (size == 0) {
            this.getView().showTipNotification("请选择一条数据。");
            evt.setCancel(true);
            return false;
        }
        return true;
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Return data is required, so closing a dialog without data does not refresh the list.
        if (YSQ_CLOSEBACK_AGENTINFO.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            this.getView().invokeOperation(REFRESH);
        } else if (YSQ_CLOSEBACK_BOUND.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            this.getView().showSuccessNotification("修改成功。");
            this.getView().invokeOperation(REFRESH);
        }
    }

    /**
     *  列表上所有按钮操作都执行刷新列表
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //除刷新外，其他按钮都执行刷新
        if (!StringUtils.equals(operateKey, REFRESH)) {
            //excel导出，不执行refresh
            Object source = afterDoOperationEventArgs.getSource();
            // An Excel export is also left alone, so the list is not reloaded after an export.
            if (!(source instanceof ExportList)) {
                this.getView().invokeOperation(REFRESH);
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // The task runs every time list data is packaged for display, before any rows are sent to
        // the page.
        new AgentChangeTask().doTask();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // The operation runs only on a Yes result and a non-blank callback id; Cancel or closing
        // the box leaves the cancelled click undone.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.isNotBlank(e.getCallBackId())) {
            this.getView().invokeOperation(e.getCallBackId());
        }
    }
}
