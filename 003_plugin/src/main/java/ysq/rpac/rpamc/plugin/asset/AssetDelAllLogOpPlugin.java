/*
 * Clears the ES-stored access logs of each selected variable record. onPreparePropertys asks for
 * the id field, and the validator added in onAddValidators reads it. The validator then calls
 * EsUtils.delAssetEsLog for each entity whose id is non-blank and non-zero, and adds an error
 * message for every other entity. The deletion therefore runs during validation, not in a
 * transaction hook.
 */
package ysq.rpac.rpamc.plugin.asset;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.utils.EsUtils;

/**
 * @Description 全部日志删除插件
 */
public class AssetDelAllLogOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The id field is requested here so that data.getValue("id") in the validator has a value
        // to read.
        e.getFieldKeys().add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                //输入参数中元数据的所有值
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                //转为单行实体
                RowDataModel rowDataModel = new RowDataModel(this.entityKey, this.getValidateContext().getSubEntityType());
                for (ExtendedDataEntity data : dataEntities) {
                    //设置行上下文，可以根据@单据体号.字段获取当前行的值
                    rowDataModel.setRowContext(data.getDataEntity());
                    String idStr = data.getValue("id").toString();
                    if (StringUtils.isNotBlank(idStr)) {
                        Long assetId = Long.valueOf(idStr);
                        // A zero id is reported, not deleted; for example, the text "0" parses to
                        // 0L and produces the 变量ID：0 message without any ES call.
                        if (!assetId.equals(0L)) {
                            EsUtils.delAssetEsLog(assetId);
                        } else {
                            this.addErrorMessage(data, String.format("变量ID：%s，删除失败", assetId));
                        }
                    } else {
                        this.addErrorMessage(data, "变量ID为空，删除失败");
                    }
                }
            }
        });
        super.onAddValidators(e);
    }
}
