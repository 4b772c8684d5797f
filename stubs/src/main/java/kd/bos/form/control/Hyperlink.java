// Stand-in for the host platform: a hyperlink control.
package kd.bos.form.control;

public class Hyperlink extends Control {
    public void setUrl(String url) {
        getState().put("url", url);
    }

    public String getUrl() {
        return (String) getState().get("url");
    }
}
