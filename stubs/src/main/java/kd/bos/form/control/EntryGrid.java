// Stand-in for the host platform: an entry grid; pages its rows through onFetchPageData.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends Control {
    private String entryKey;
    private int pageRows = 20;
    private boolean splitPage;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public void getEntryState() {
    }

    public List<Control> getItems() {
        return new ArrayList<>();
    }

    /** Asks for one page of rows (the host calls it when the user pages). */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The host's entry point for a page request. */
    public boolean fetchPage(int pageIndex) {
        return onFetchPageData(pageIndex, pageRows);
    }
}
