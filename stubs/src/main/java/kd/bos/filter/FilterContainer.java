// Stand-in for the host platform: the filter panel of a list.
package kd.bos.filter;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final Tips ctlTips = new Tips();

    public Tips getCtlTips() {
        return ctlTips;
    }
}
