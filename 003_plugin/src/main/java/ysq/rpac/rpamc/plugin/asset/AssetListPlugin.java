/*
 * List page for variables. While rows are packaged, it masks password values and rewrites the
 * robot-range column. It checks the row selection before toolbar actions and opens the selected
 * variable's log list in a new tab. Clearing all logs needs exactly one selected row and a
 * confirmation. beforeItemClick cancels that click, and confirmCallBack replays the operation
 * through invokeOperation only after the user answers Yes.
 */
package ysq.rpac.rpamc.plugin.asset;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.enums.AssetType;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;

/**
 * Description : 变量列表插件
 **/
public class AssetListPlugin extends AbstractListPlugin {

    public static final String YSQ_ASSET_VALUE = "ysq_asset_value";
    // 主工具栏
    public static final String KEY_MAINBAR = "toolbarap";
    // 列表标识
    private static final String BILLLISTAP = "billlistap";
    // 删除按钮
    private static final String YSQ_BTN_DEL = "tbldel";
    // 新增按钮
    public static final String YSQ_NEW_ASSET = "ysq_new_asset";
    //新增变量按钮
    public static final String YSQ_ASSET_ADD = "ysq_asset_add";
    //清空全部日志
    public static final String YSQ_DEL_LOG = "ysq_del_log";
    //清空全部日志提示框回调
    public static final String YSQ_ASSET_DEL_CALL_BACK = "ysq_asset_del_call_back";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加按钮事件
        this.addItemClickListeners(KEY_MAINBAR);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        dataPass(e, rowData);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        BillList list = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // The selection size is read once and shared by the delete check and the log-button check.
        int size = selectedRows.size();
        if (StringUtils.equals(YSQ_BTN_DEL, evt.getItemKey())) {
            // Delete with no selected row is cancelled before the operation runs.
            if (size == 0) {
                this.getView().showTipNotification("请选择要执行的数据。");
                evt.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(YSQ_DEL_LOG, evt.getItemKey())) {
            //判断是否选择到了一条数据
            if (checkRows(evt)) {
                //清空全部日志信息
                delAssetLog(evt);
            }
        }
        // This check runs after the branches above. With 3 rows selected, for example, the log
        // button is cancelled with a notice, so itemClick only sees it with exactly one row.
        if (evt.getItemKey().equals(AssetConst.LOG_BUTTON) && size != 1) {
            this.getView().showTipNotification("仅能选择一条数据");
            evt.setCancel(true);
        }
    }

    /**
     * 日志按钮处理
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (evt.getItemKey().equals(AssetConst.LOG_BUTTON)) {
            super.itemClick(evt);
            BillList list = (BillList) this.getControl(BILLLISTAP);
            // beforeItemClick has already cancelled this item unless exactly one row is selected,
            // so get(0) returns a row.
            ListSelectedRow row = list.getSelectedRows().get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.toString(), AssetConst.ASSET_MODEL);
            Long value = dynamicObject.getLong(AssetConst.ASSET_ID);
            this.logRouter(value);
        }
    }

    /**
     * 跳转至日志页面
     *
     * @param assetId 变量Id
     */
    private void logRouter(Long assetId) {
        // Opens ysq_asset_log as a list in a new main tab and passes the variable id as the custom
        // parameter assetId.
        ListShowParameter showParameter = new ListShowParameter();
        // 标识
        showParameter.setBillFormId(AssetConst.LOG_PAGE_ID);
        // 以新标签
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传递参数
        showParameter.setCustomParam(AssetConst.PARAM_KEY, assetId);
        // 根据获取到的弹出前的设置，动态显示对应方式的表单
        this.getView().showForm(showParameter);
    }

    private void dataPass(PackageDataEvent e, DynamicObject rowData) {
        //仅处理列数据的显示值
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if (YSQ_ASSET_VALUE.equals(columnDesc.getKey())) {
                if (rowData != null) {
                    String type = rowData.getString("ysq_asset_type");
                    if (StringUtils.isNotBlank(type) && AssetType.PASSWORD.getCode().equals(type)) {
                        // Password rows show a fixed mask of six asterisks in place of the stored
                        // value; other types are left as they are.
                        e.setFormatValue("******");
                    }
                }
            } else if ("ysq_agent_alias".equals(columnDesc.getKey())) {
                // The alias cell reloads the full record to read ysq_agent_alias_tag, which means
                // one extra load for each displayed row.
                long fid = rowData.getLong("id");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(fid, AssetConst.ASSET_MODEL);
                if (dynamicObject != null) {
                    String alias = dynamicObject.get("ysq_agent_alias_tag").toString();
                    if (StringUtils.isNotBlank(alias)) {
                        String code = RobotRangeEnums.DEPTALL.getCode();
                        // This branch matches only when the tag equals the department-wide code
                        // exactly, with no surrounding commas.
                        if (code.equals(alias)) {
                            e.setFormatValue(RobotRangeEnums.DEPTALL.getName());
                        } else {
                            // Each non-blank piece loses its first and last character, and the
                            // trailing comma is trimmed. For example, ",[A],[B]," splits into "",
                            // "[A]", "[B]" and displays "A,B".
                            String[] split = alias.split(",");
                            StringBuilder sb = new StringBuilder();
                            for (String s : split) {
                                if (StringUtils.isNotBlank(s)) {
                                    String sp = s.substring(1, s.length() - 1);
                                    sb.append(sp);
                                    sb.append(",");
                                }
                            }
                            String rtAlias = sb.substring(0, sb.length() - 1);
                            e.setFormatValue(rtAlias);
                        }
                    }
                }
            }
        }
    }

    private void delAssetLog(BeforeItemClickEvent evt) {
        String msg = "清空该变量的访问日志后将无法恢复，\n\n确定要清空日志吗？";
        // The click waits for the answer: confirmCallBack runs the item's operation on Yes.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(evt.getOperationKey(), this);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
        // Without this cancel, the operation would run at once, before the user answers.
        evt.setCancel(true);
    }

    private boolean checkRows(BeforeItemClickEvent evt) {
        // AssetConst.LIST_BILLLISTAP holds the same key as BILLLISTAP. Only one selected row
        // passes: 2 rows give 只能选择一条数据, 0 rows give 请选择一条数据, and both cancel the click.
        BillList list = (BillList) this.getControl(AssetConst.LIST_BILLLISTAP);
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
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // A blank callback id is ignored, and any answer other than Yes leaves the operation
        // cancelled. delAssetLog is the only confirm shown in this plugin.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.isNotBlank(e.getCallBackId())) {
            this.getView().invokeOperation(e.getCallBackId());
        }
    }
}
