/*
 * Shows change-log entries of assets in a list: setFilter narrows the list to one asset when the
 * opening form passes an "assetId" parameter, and packageData replaces each "ysq_details" cell
 * with the ysq_details_tag text read from the log store for that row's id.
 */
package ysq.rpac.rpamc.plugin.asset;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 资产变更日志列表插件
 *
 */
public class AssetLogPlugin extends AbstractListPlugin {

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        // Only column cells are handled, and the details text is fetched row by row, with one log
        // query for each displayed row.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc)e.getSource();
            if ("ysq_details".equals(columnDesc.getKey())) {
                long fid = rowData.getLong("id");
                LogORM logORM = LogORM.create();
                // 查询条件
                QFilter qFilter = new QFilter("id", "=", fid);
                DataSet rows = logORM.queryDataSet("ysq_asset_log", "ysq_details_tag", new QFilter[] {qFilter}, 1, 0);
                // 查询结果
                while (rows.hasNext()) {
                    Row next = rows.next();
                    String details = next.getString("ysq_details_tag");
                    // A blank tag leaves the cell's default display value as it is.
                    if (StringUtils.isNotBlank(details)) {
                        e.setFormatValue(details);
                    }

                }
                rows.close();

            }

        }
    }

    /**
     * 列表查询前事件
     * @param e 事件（列表）
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 获取资产变量id
        Long assetId = (Long)this.getView().getFormShowParameter().getCustomParam("assetId");
        // A missing or zero assetId adds no asset restriction to the list query.
        if (assetId != null && assetId != 0) {
            QFilter qFilter = new QFilter("ysq_assetid", "=", assetId);
            e.addCustomQFilter(qFilter);
        }
    }

}
