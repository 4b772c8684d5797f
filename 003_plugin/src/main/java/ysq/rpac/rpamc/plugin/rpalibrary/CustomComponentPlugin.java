/*
 * Adds download and remove buttons to the component library list. beforeItemClick checks how many
 * rows are selected and cancels a click that does not fit. itemClick then either downloads the
 * first attachment of the one selected record or asks the user to confirm deleting the selected
 * records. confirmCallBack finds the request by its callback id, runs the library delete operation
 * when the answer is Yes, and then refreshes the list. No state is kept between these steps, and
 * each one reads the selection from the list control again.
 */
package ysq.rpac.rpamc.plugin.rpalibrary;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * RPA组件库 插件类。
 */
public class CustomComponentPlugin extends AbstractListPlugin  {
    private  static final String DOWNLOAD_BTN="ysq_down_btn";
    private  static final String LIBRARY_MODEL="ysq_rpa_library";
    private  static final String REMOVE_BTN="ysq_remove_btn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on the "toolbarap" toolbar is what sends button clicks to beforeItemClick and
        // itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        BillList list = (BillList) getControl("billlistap");
        //获取勾选项的个数
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        int size=selectedRows.size();
        // Download needs exactly one row; zero rows or more than one cancels the click with a tip,
        // which lets itemClick safely take row 0.
        if(evt.getItemKey().equals(DOWNLOAD_BTN)){
            if (size<=0) {
                getView().showTipNotification("请选择要下载的的组件。");
                evt.setCancel(true);
            }
            else if (size>1){
                getView().showTipNotification("只能选择一条数据。");
                evt.setCancel(true);
            }
        }
        // Remove accepts any selection of one or more rows; only an empty selection is cancelled.
        if(evt.getItemKey().equals(REMOVE_BTN)){
            if (size<=0) {
                getView().showTipNotification("请选择要执行的数据。");
                evt.setCancel(true);
            }

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if(evt.getItemKey().equals(DOWNLOAD_BTN)){
            super.itemClick(evt);
            BillList list = (BillList) getControl("billlistap");
            ListSelectedRow row=list.getSelectedRows().get(0);
            // The selected record is loaded in full so that its id can be used to look up its
            // attachments.
            DynamicObject dynamicObject=BusinessDataServiceHelper.loadSingle(row.toString(),"ysq_rpa_library");
            String libraryId=dynamicObject.getString("id");
            List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments(LIBRARY_MODEL,libraryId,"attachmentpanel");
            // Only the url of the first attachment in the "attachmentpanel" panel is downloaded.
            String path=attachmentpanel.get(0).get("url").toString();
            this.getView().download(path);
        }
        if(evt.getItemKey().equals(REMOVE_BTN)){
            BillList list = (BillList) getControl("billlistap");
            int size=list.getSelectedRows().size();
            // The callback id "removeFunCall" must match the check in confirmCallBack, or the
            // answer is ignored.
            ConfirmCallBackListener listener = new ConfirmCallBackListener("removeFunCall", this);
            this.getView().showConfirm("删选选中的"+ size+"条记录后将无法恢复，包含这些自定义组件的流程可能无法正常运行，确认要删除该记录吗？", MessageBoxOptions.OKCancel, listener);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if("removeFunCall".equals(messageBoxClosedEvent.getCallBackId())) {
            // Deletion runs only when the result is Yes; any other choice leaves the records
            // untouched.
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 二次确认，选择确定后，才会执行
                List<String>delList=new ArrayList<>();
                BillList list = (BillList) getControl("billlistap");
                // Primary keys are read from the selection at the moment the user answers, not
                // when the button was clicked.
                Object[] rowArray = list.getSelectedRows().getPrimaryKeyValues();
                DeleteServiceHelper deleteServiceHelper = new DeleteServiceHelper();
                try {
                    // A failed result and a thrown exception both show the same failure notice.
                    if (deleteServiceHelper.deleteOperate(LIBRARY_MODEL, rowArray).isSuccess()) {
                        this.getView().showSuccessNotification("删除成功");
                    } else {
                        this.getView().showErrorNotification("删除失败");
                    }
                } catch (Exception e) {
                    this.getView().showErrorNotification("删除失败");
                }

                // The list is refreshed whatever the outcome, so deleted rows disappear from view.
                this.getView().invokeOperation("refresh");

            }

        }
    }
}
