/*
 * Shows a job's log records in an entry grid one page at a time instead of loading them all.
 * onFetchPageData turns a 1-based page number into a row offset and reads one page of log rows for
 * the form's job number. It converts each row into an entry with a formatted date and a message,
 * then saves the offset and page size in the entity state. setPageRows reloads page 1 at the new
 * size before handing the size to the base grid.
 */
package ysq.rpac.rpamc.plugin.rpajob;

import java.sql.Timestamp;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

import ysq.rpac.rpamc.common.utils.DateUtils;

public class MyEntryGridControl extends EntryGrid {
    private static String YSQ_LOG_DATE="ysq_log_date";
    private static String YSQ_LOG_CONTENT="ysq_log_content";
    private static final String KEY_TEXTFIELD="kded_pagetext";
    //日志分录key
    private static String ENTITY_KEY = "ysq_entryentity";
    /**
     * 获取分页数据
     * pageIndex 第几页 。pageRows 每页行数
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String jobNo=this.getModel().getDataEntity().getString("ysq_job_no");
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(this.getKey());
        entryEntities.clear();
        // Pages start at 1, so page 1 begins at row 0; with pageIndex 3 and pageRows 20 the offset
        // is (3-1)*20 = 40.
        int startRowIndex = (pageIndex - 1) * pageRows;
            DynamicObjectCollection rows = null;
            rows = this.getModel().getEntryEntity(ENTITY_KEY);
            // New entries are built from the entry type of ENTITY_KEY, so they carry that entry's
            // date and content fields.
            EntryProp entryProp = (EntryProp)this.getModel().getDataEntityType().getProperties().get(ENTITY_KEY);
            EntryType entryType = (EntryType)entryProp.getItemType();
        LogORM logORM = LogORM.create();
        QFilter qFilter=new QFilter("ysq_job_no","=",jobNo);
        // The query reads only the log rows whose job number matches the current form, and passes
        // pageRows and startRowIndex to limit the result to this page.
        DataSet ds = logORM.queryDataSet(
                "ysq_ueba_log", "ysq_log_time,ysq_message_tag,ysq_action",
                new QFilter[]{qFilter},
                pageRows,
                startRowIndex);
        while(ds.hasNext()){
            Row row =ds.next();
            Timestamp timestamp=row.getTimestamp("ysq_log_time");
            String messg=row.getString("ysq_message_tag");
            String messgTime="";
            // A row with no log time keeps an empty date text rather than failing the format call.
            if (timestamp!=null){
                messgTime=DateUtils.timeStampToDate(timestamp.getTime(),"yyyy-MM-dd HH:mm:ss");
            }
            row.getString("ysq_action");
            DynamicObject entry = new DynamicObject(entryType);
            entry.set(YSQ_LOG_DATE,messgTime);
            entry.set(YSQ_LOG_CONTENT,messg);
            rows.add(entry);
        }
        // The data set is closed only after every row has been read.
        ds.close();
        // Saving the offset and page size lets the grid state know which page is showing.
        dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
        return true;
    }

    /**
     * 设置每页行数
     * @param rows
     */
    @Override
    public void setPageRows(int rows) {
        this.getEntryState();

        // onFetchPageData always returns true, so the base page size is applied once page 1 has
        // been reloaded at the new size.
        if (this.onFetchPageData(1, rows)) {
            super.setPageRows(rows);
        }

    }

}
