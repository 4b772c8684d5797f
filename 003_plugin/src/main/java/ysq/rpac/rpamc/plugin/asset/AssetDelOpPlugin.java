/*
 * Checks and carries out variable deletion. For each entity, the validator checks that the record
 * still loads from ysq_rpa_asset and that the ES log store answers a query. Either failure adds an
 * error message to that entity. beginOperationTransaction then deletes each record's ES logs,
 * keyed by its primary key.
 */
package ysq.rpac.rpamc.plugin.asset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import ysq.rpac.rpamc.common.utils.EsUtils;

/**
 * Description : 变量删除
 **/
public class AssetDelOpPlugin extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(AssetDelOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity data : dataEntities) {
                    //这儿的是获取到要删除的Id值
                    Long id = (Long) data.getValue("id");
                    DynamicObject dynamicObject = null;
                    // A load exception is logged at debug level and treated like a missing record,
                    // so both cases give the same 变量已不存在 message.
                    try {
                        dynamicObject = BusinessDataServiceHelper.loadSingle(id, AssetConst.ASSET_MODEL);
                    } catch (Exception exception) {
                        AssetDelOpPlugin.log.debug(exception.getMessage());
                        dynamicObject = null;
                    }
                    if (null == dynamicObject) {
                        this.addErrorMessage(data, "变量已不存在");
                    }
                    /** 验证 ES 服务器状态 */
                    try {
                        QFilter qFilter = new QFilter(AssetConst.ES_ASSET_ID, "=", id);
                        LogORM logORM = LogORM.create();
                        logORM.query(AssetConst.LOG_PAGE_ID, "ysq_asset_name", new QFilter[]{qFilter}, 0, 1);
                    } catch (Exception exception) {
                        this.addErrorMessage(data, "ES服务器错误");
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The primary key is cast to Long, the same type the validator reads from the id
            // field.
            Long pkValue = (Long) dataEntity.getPkValue();
            /** es日志删除 */
            EsUtils.delAssetEsLog(pkValue);
        }
    }
}
