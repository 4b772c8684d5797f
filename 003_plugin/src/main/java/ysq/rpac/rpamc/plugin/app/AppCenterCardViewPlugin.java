/*
 * Limits the card view to records whose ysq_app_product_type matches the current license mode
 * type, by adding a filter before the list query runs.
 */
package ysq.rpac.rpamc.plugin.app;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * @description 应用中心卡片视图插件
 **/
public class AppCenterCardViewPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        int modeType = LicenseServiceHelper.getModeType();

        // The mode type is compared as a string, so a mode type of 2 matches the stored value "2".
        QFilter qFilter = new QFilter("ysq_app_product_type", "=", String.valueOf(modeType));
        e.addCustomQFilter(qFilter);
    }
}
