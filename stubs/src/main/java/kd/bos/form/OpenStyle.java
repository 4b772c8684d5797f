// Stand-in for the host platform: the open style of a form.
package kd.bos.form;

public class OpenStyle implements java.io.Serializable {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
