// Stand-in for the host platform: a tip shown on a control (title, content, links).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString title;
    private LocaleString content;
    private String type;
    private boolean link;
    private List<Map<String, Object>> linkData = new ArrayList<>();

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public List<Map<String, Object>> getLinkData() {
        return linkData;
    }

    public void setLinkData(List<Map<String, Object>> linkData) {
        this.linkData = linkData;
    }
}
