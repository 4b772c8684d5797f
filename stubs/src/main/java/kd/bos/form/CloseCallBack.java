// Stand-in for the host platform: whom to tell when a shown form closes.
package kd.bos.form;

public class CloseCallBack implements java.io.Serializable {
    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
