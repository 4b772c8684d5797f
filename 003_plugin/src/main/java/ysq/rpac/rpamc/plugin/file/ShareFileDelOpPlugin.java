/*
 * Validates and carries out side effects for deleting shared file records. A validator rejects any
 * entity whose ysq_rpa_sfile record no longer exists, naming its file. At the start of the
 * operation transaction, each record that can still be loaded has its attachments removed, its
 * job's file count updated and a PAGE_DELETE log entry written through EsUtils.
 */
package ysq.rpac.rpamc.plugin.file;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import ysq.rpac.rpamc.common.annotation.OperateFileLog;
import ysq.rpac.rpamc.common.servicehelper.ShareFileServiceHelper;
import ysq.rpac.rpamc.common.utils.EsUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 * @Description 文件列表删除操作类
 */
public class ShareFileDelOpPlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(ShareFileDelOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Object billPkId = dataEntity.getBillPkId();
                    // Existence is checked by primary key at validation time, so entities already
                    // removed fail with a message instead of reaching the transaction step.
                    if(! QueryServiceHelper.exists("ysq_rpa_sfile",billPkId)){
                        this.addErrorMessage(dataEntity,"文件名为："+dataEntity.getValue("ysq_file_name")+"的文件已不存在。");
                    }
                }
            }
        });
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Ids of every entity in the batch, passed whole to updateJobFileNum for each file.
        Object[] ids = Arrays.stream(dataEntities).map(d -> d.getLong("id")).toArray();
        for (DynamicObject dynamicObject : dataEntities) {
            long id = dynamicObject.getLong("id");

            // 查询出数据
            DynamicObject shareFile = BusinessDataServiceHelper.loadSingle(id, "ysq_rpa_sfile");
            // A record that cannot be loaded is skipped, so it gets no attachment removal, count
            // update or log entry.
            if(shareFile != null){
                // 删除附件
                String jobNo = shareFile.getString("ysq_job_no");
                AttachmentServiceHelper.remove("ysq_rpa_sfile",id);
                // 更新主任务的文件数
                ShareFileServiceHelper.updateJobFileNum(jobNo,ids);
                EsUtils.addFileEsIndex(shareFile.getLong("id"),
                        shareFile.getString("ysq_file_name"),
                        OperateFileLog.Type.PAGE_DELETE.getType(),null, UserUtils.getCurrUserId(),
                        shareFile.getLong("ysq_org_id"), null);
            }
        }
    }
}
