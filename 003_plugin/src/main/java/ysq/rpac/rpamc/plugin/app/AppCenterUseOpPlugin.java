/*
 * Ensures that every app run through this operation also has an entry in ysq_app_mine. Inside the
 * operation transaction, each entity's ysq_proc_code is looked up in ysq_app_mine, and
 * AppMineServiceHelper.addAppCenter is called only when no entry with that code exists. The
 * registered validator adds no errors, so every entity reaches the transaction step.
 */
package ysq.rpac.rpamc.plugin.app;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import ysq.rpac.rpamc.common.servicehelper.AppMineServiceHelper;

/**
 * @description 应用中心操作插件，未加入我的应用时进行添加
 **/
public class AppCenterUseOpPlugin extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(AppCenterUseOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Reads the data entities but reports nothing, so no entity is ever rejected.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                this.getDataEntities();
            }
        });

        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            String procCode = dynamicObject.getString("ysq_proc_code");
            QFilter qFilter = new QFilter("ysq_proc_code", "=", procCode);
            // Only the id is selected because only whether any row exists is checked.
            DynamicObjectCollection appMineCollection = QueryServiceHelper.query("ysq_app_mine", "id", new QFilter[]{qFilter});
            // An app that already has a ysq_app_mine entry is skipped.
            if (appMineCollection.size() == 0) {
                AppMineServiceHelper.addAppCenter(dynamicObject);
            }
        }
    }
}
