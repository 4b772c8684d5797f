/*
 * Removes the attachments of each component library record handled by an operation, inside the
 * operation's transaction. Attachments are found by the entity key "ysq_rpa_library" and the
 * record's id, and validators are left to the base class.
 */
package ysq.rpac.rpamc.plugin.rpalibrary;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 自定义组件删除的附件 。
 *
 */
public class LibraryDeleteOpPlugin extends AbstractOperationServicePlugIn{
    private static Log log = LogFactory.getLog(LibraryDeleteOpPlugin.class);
    public LibraryDeleteOpPlugin(){}
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities=e.getDataEntities();
        for(DynamicObject data:dataEntities){
            String id=data.get("id").toString();
            // Every record in the batch is processed, and the text form of its id is used as the
            // attachment owner key.
            AttachmentServiceHelper.remove("ysq_rpa_library",id);
        }
    }


}
