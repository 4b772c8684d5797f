// Stand-in for the host platform: the metadata of a hyperlink on a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Hyperlink;
import kd.bos.metadata.form.ControlAp;

public class HyperlinkAp extends ControlAp {
    private String linkUrl;

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (linkUrl != null) {
            control.put("linkurl", linkUrl);
        }
        return control;
    }

    /** A Hyperlink to the link url. */
    @Override
    public Control buildRuntimeControl() {
        Hyperlink hyperlink = new Hyperlink();
        hyperlink.setKey(getKey());
        if (linkUrl != null) {
            hyperlink.setUrl(linkUrl);
        }
        return hyperlink;
    }
}
