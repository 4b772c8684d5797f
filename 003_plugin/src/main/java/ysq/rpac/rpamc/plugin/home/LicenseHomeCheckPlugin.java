/*
 * Adds a handler to the floatmenu bar: clicking its ysq_download item opens a fixed client
 * download URL in the view; any other item is ignored.
 */
package ysq.rpac.rpamc.plugin.home;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LicenseHomeCheckPlugin extends AbstractFormPlugin {
    private static final String FLOATMENU = "floatmenu";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{FLOATMENU});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("ysq_download".equals(itemKey)){
            this.getView().openUrl("https://download.example/constellation//cosmic_rpa_cloud/CosmicRPACloud.V6.0.0_2023.3.2.0.zip");
        }
    }
}
