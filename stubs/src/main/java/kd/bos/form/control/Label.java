// Stand-in for the host platform: a label; keeps its text and tips.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class Label extends Control {
    public void setText(String text) {
        getState().put("text", text);
    }

    public String getText() {
        return (String) getState().get("text");
    }

    @SuppressWarnings("unchecked")
    public void addTips(Tips tips) {
        ((List<Tips>) getState().computeIfAbsent("tips", k -> new ArrayList<Tips>())).add(tips);
    }
}
