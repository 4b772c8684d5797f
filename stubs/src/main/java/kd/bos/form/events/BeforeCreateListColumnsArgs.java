// Stand-in for the host platform: the columns of a list, before they are built.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns = new ArrayList<>();

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
