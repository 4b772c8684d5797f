/*
 * Restricts the operation-log list to one file by matching ysq_file_id when it was opened with a
 * non-zero fileId custom parameter; otherwise all log entries are listed.
 */
package ysq.rpac.rpamc.plugin.file;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 *   描述 :  共享文件操作日志插件
 */
public class ShareFileLogPlugin extends AbstractListPlugin {
    
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Long fileId = (Long) this.getView().getFormShowParameter().getCustomParam("fileId");
        if (fileId != null && fileId != 0){
            QFilter qFilter = new QFilter("ysq_file_id", "=", fileId);
            e.addCustomQFilter(qFilter);
        }
    }
}
