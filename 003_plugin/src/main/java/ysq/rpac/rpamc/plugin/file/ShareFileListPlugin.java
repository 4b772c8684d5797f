/*
 * Drives the shared-file list. It rewrites filter choices and filter conditions, formats the size
 * column, checks and handles the toolbar buttons for upload, download, operation history and tags,
 * and reacts when the child forms it opened are closed. filterContainerInit fills the file-type
 * filter with codes, and setFilter later expands those codes into stored file types and adds
 * conditions from the list's custom parameters. beforeItemClick checks the current selection and
 * can cancel a click before itemClick acts on that same selection. One selected file is downloaded
 * from its attachment URL, and several are packed into one zip through the file service; both
 * paths record a download entry through EsUtils.
 */
package ysq.rpac.rpamc.plugin.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.annotation.OperateFileLog;
import ysq.rpac.rpamc.common.constant.YsqShareFileConstant;
import ysq.rpac.rpamc.common.enums.FileTypeFilterEnums;
import ysq.rpac.rpamc.common.utils.EsUtils;
import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.UserUtils;

/**
 *   描述 :  共享文件列表插件
 */
public class ShareFileListPlugin extends AbstractListPlugin{

    
    /**
     * Key of the toolbar whose item clicks are routed to beforeItemClick and itemClick.
     */
    public static final String KEY_MAINBAR = "toolbarap";
    /**
     * Close-callback key given to the upload form; closedCallBack treats a non-null return from it
     * as a successful upload.
     */
    public static final String CLOSE_CALL_BACK_PERSON_LIST = "close_call_back_person_list";
    /**
     * Close-callback key given to the tag form; a non-null return makes closedCallBack show a
     * success notice and refresh.
     */
    public static final String CLOSE_CALL_BACK_FILE_TAG_LIST = "close_call_back_file_tag_list";
    private static final String YSQ_BTN_DOWNLOAD = "ysq_btn_download";
    private static final String YSQ_BTN_UPLOAD = "ysq_btn_upload";
    private static final String YSQ_OPE_HISTORY = "ysq_ope_history";
    private static final String YSQ_OPE_ALL_HISTORY = "ysq_ope_all_history";
    /**
     * Operation key invoked on the view to reload the list after an upload or a tag change.
     */
    public static final String REFRESH = "refresh";
    private static final String YSQ_SET_TAGS = "ysq_set_tags";
    /**
     * Form key of the operation-log list that both history buttons open.
     */
    private static final String YSQ_RPA_FILE_LOG = "ysq_rpa_file_log";
    

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the toolbar items would not reach beforeItemClick or
        // itemClick.
        this.addItemClickListeners(KEY_MAINBAR);
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for(FilterColumn commonFilterColumn:commonFilterColumns) {
        	String fieldName = commonFilterColumn.getFieldName();
        	if("ysq_file_type".equals(fieldName)) {
        		CommonFilterColumn filter = (CommonFilterColumn)commonFilterColumn;
        		List<ComboItem> comboItems = filter.getComboItems();
        		// The existing combo items are discarded and replaced with one item per
        		// FileTypeFilterEnums value, labelled with its name and carrying its code;
        		// setFilter later turns the chosen codes into real stored file types.
        		comboItems.clear();
        		FileTypeFilterEnums[] values = FileTypeFilterEnums.values();
        		for(FileTypeFilterEnums value:values) {
        			ComboItem comboItem = new ComboItem(new LocaleString(value.getName()), value.getCode());
        			comboItems.add(comboItem);
        		}
        		filter.setComboItems(comboItems);
        	}
        }
    }

    /**
     * Rewrites the conditions built from the filter panel before the list query runs, then appends
     * conditions from the custom parameters the list was opened with.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        for(QFilter qFilter:qFilters) {
        	String property = qFilter.getProperty();
        	if("ysq_file_type".equals(property)) {
        		Object value = qFilter.getValue();
        		// The file-type value arrives either as a list of codes, when several are ticked,
        		// or as a single value. Both branches switch the comparison to 'in' and replace
        		// each code with every file type that FileTypeFilterEnums.getFileType maps it to,
        		// so one category can match several stored types.
        		if(value instanceof List) {
        			ArrayList<String> filterValue = (ArrayList<String>) value;
        			qFilter.__setCP("in");
        			ArrayList<String> realFilterValue = new ArrayList<String>();
        			for(String s:filterValue) {
        				realFilterValue.addAll(FileTypeFilterEnums.getFileType(s));
        			}
        			qFilter.__setValue(realFilterValue);
        		}else {
        			qFilter.__setCP("in");
        			ArrayList<String> realFilterValue = new ArrayList<String>();
        			realFilterValue.addAll(FileTypeFilterEnums.getFileType(value.toString()));
        			qFilter.__setValue(realFilterValue);
        		}
        	}else if("ysq_file_name".equals(property)) { //转为小写
        		// Name searches are moved onto the ysq_file_name_low field and given a lowercased
        		// value, so the typed text is compared in lower case.
        		qFilter.__setProperty("ysq_file_name_low");
        		String name = qFilter.getValue().toString().toLowerCase();
        		qFilter.__setValue(name);
        	}else if("1".equals(property)) { //处理标签
        		// The tag value is lowercased, and only the text between the first and second '#'
        		// is used, so the value must contain a '#' for query[1] to exist. Full-width
        		// commas become commas, the text is split, and empty pieces are dropped. For
        		// 'x#Bank，fee' the set is {bank, fee}, giving ysq_file_tag like %bank% or like
        		// %fee%.
        		String tags = qFilter.getValue().toString().toLowerCase();
        		String[] query = tags.split("#");
        		String[] split = query[1].replace("，", ",").split(",");
        		Set<String> fileTags = Arrays.stream(split).filter(item -> StringUtils.isNoneEmpty(item)).collect(Collectors.toSet());
        		QFilter tagFilter = null;
        		for(String tag:fileTags) {
        			if(tagFilter == null) {
        				tagFilter = new QFilter("ysq_file_tag", "like", "%"+tag+"%");
        			}else {
        				tagFilter = tagFilter.or(new QFilter("ysq_file_tag", "like", "%"+tag+"%"));
        			}
        		}
        		qFilter.or(tagFilter);
        		
        	}
        }
        // When the caller opened the list with a ysq_job_no custom parameter, only files with that
        // job number are listed.
        Object jobNo = this.getView().getFormShowParameter().getCustomParam("ysq_job_no");
        if (jobNo != null) {
        		QFilter jobNoFilter = new QFilter("ysq_job_no", "=", jobNo.toString());
        		qFilters.add(jobNoFilter);
        }
        // An idList custom parameter limits the list to those primary keys.
        Object fileIds = this.getView().getFormShowParameter().getCustomParam("idList");
        if (fileIds != null) {
        		QFilter jobNoFilter = new QFilter("id", "in", fileIds);
        		qFilters.add(jobNoFilter);
        }
    }

    /**
     * Formats file sizes: ysq_file_size is divided by 1024 while the quotient is at least one, up
     * to GB, and integer division truncates. For example, 5,000,000 bytes become 4882 KB and then
     * 4 MB, so the cell shows '4MB'; 1023 bytes stay '1023B'.
     */
    @Override
    public void packageData(PackageDataEvent e) {
    	DynamicObject rowData = (DynamicObject)e.getRowData();
    	long fileSize = rowData.getLong("ysq_file_size");
    	String unit = "B";
    	if(fileSize/1024>0) {
    		fileSize = fileSize/1024;
    		unit = "KB";
    		if(fileSize/1024>0) {
    			fileSize = fileSize/1024;
    			unit = "MB";
    			if(fileSize/1024>0) {
    				fileSize = fileSize/1024;
    				unit = "GB";
    			}
    		}
    	}
        // The size is worked out for every packaged cell but is written only as the display value
        // of the ysq_file_size_show column.
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) e.getSource();
            if ("ysq_file_size_show".equals(columnDesc.getKey())) {
                e.setFormatValue(fileSize+unit);
            }
        }
    }

    /**
     * Guards toolbar clicks before itemClick runs. Upload opens its form here. The history,
     * download and tag buttons are checked against the current list selection, and setCancel stops
     * the click when the selection does not fit.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if(YSQ_BTN_UPLOAD.equals(itemKey)) {
            // The upload form opens modally with the upload close-callback key, so its return
            // value reaches closedCallBack.
            FormShowParameter formShowParameter = KdPageUtils.toFormPage("ysq_rpa_share_file_upload", ShowType.Modal, null);
            // 设置关闭回调处理
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_PERSON_LIST));
            // 使用当前view显示出页面
            getView().showForm(formShowParameter);
        }else if (YSQ_OPE_HISTORY.equals(itemKey)){
        	BillList list = (BillList)this.getControl("billlistap");
        	ListSelectedRowCollection selectedRows = list.getSelectedRows();
        	int size = selectedRows.size();
        	// Per-file history needs exactly one selected row, because itemClick reads only the
        	// first selected row's key for it.
        	if (size<=0) {
        		this.getView().showTipNotification("请选择要查看的文件。");
        		evt.setCancel(true);
        	}else if (size>1) {
        		this.getView().showTipNotification("请选择单个文件。");
        		evt.setCancel(true);
        	}
        }else if(YSQ_BTN_DOWNLOAD.equals(itemKey)) {
        	BillList list = (BillList)this.getControl("billlistap");
        	ListSelectedRowCollection selectedRows = list.getSelectedRows();
        	int size = selectedRows.size();
        	// Download accepts one or more rows; the click is cancelled only when none is
        	// selected.
        	if (size<=0) {
        		this.getView().showTipNotification("请选择要下载的文件。");
        		evt.setCancel(true);
        	}
        	return;
        }else if(YSQ_SET_TAGS.equals(itemKey)) {
        	BillList list = (BillList)this.getControl("billlistap");
        	ListSelectedRowCollection selectedRows = list.getSelectedRows();
        	int size = selectedRows.size();
        	// Tags can be set for several files at once, but at least one must be selected.
        	if (size<=0) {
        		this.getView().showTipNotification("请选择要设置标签的文件。");
        		evt.setCancel(true);
        	}
        	return;
        }
    }
    
    /**
     * Carries out the toolbar actions that passed beforeItemClick, reading the selection from the
     * billlistap list again.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
    	if (evt.getItemKey().equals("ysq_btn_download")) {
            super.itemClick(evt);
            BillList list = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // A single selected row is downloaded directly from the URL of the first attachment in
            // the attachment panel of its ysq_rpa_sfile record.
            if (selectedRows.size()==1){
                ListSelectedRow row = list.getSelectedRows().get(0);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.toString(), "ysq_rpa_sfile");
                String shareFileId = dynamicObject.getString("id");
                List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_sfile", shareFileId, "attachmentpanel", false);
                String path = attachmentpanel.get(0).get("url").toString();
                // Records a page-download entry for the file, with the current user and the
                // record's organisation, before the download is handed to the view.
                EsUtils.addFileEsIndex(dynamicObject.getLong("id"), dynamicObject.getString("ysq_file_name"), OperateFileLog.Type.PAGE_DOWNLOUD.getType(), null, UserUtils.getCurrUserId(),dynamicObject.getLong("ysq_org_id"),  null);
                getView().download(path);
            }else{
                // With several rows, the primary keys are collected, the records are loaded, and
                // the first attachment of each record is packed into one zip archive sent with a
                // fixed user-agent string.
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.93 Safari/537.36";
                List<Long> idList = new ArrayList();
                Iterator rowsIterator = selectedRows.iterator();
                while(rowsIterator.hasNext()) {
                    ListSelectedRow selectedRow = (ListSelectedRow)rowsIterator.next();
                    Long primaryKeyValue = (Long)selectedRow.getPrimaryKeyValue();
                    idList.add(primaryKeyValue);
                }

                QFilter idFilter = new QFilter("id", "in",idList);
                DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("ysq_rpa_sfile", YsqShareFileConstant.selAllFileds(), new QFilter[]{idFilter});
                List<DynamicObject> fileList = Arrays.asList(dynamicObject);

                // All files go into a single unnamed folder built by createDirAndFileByAttPanel,
                // which also logs a download for each record.
                List<BatchDownloadRequest.Dir> dirs = createDirAndFileByAttPanel(fileList);
                BatchDownloadRequest downloadRequest = new BatchDownloadRequest("alldownload");
                BatchDownloadRequest.Dir[] dirArray = new BatchDownloadRequest.Dir[dirs.size()];
                downloadRequest.setDirs(dirs.toArray(dirArray));
                OutputStream out = null;
                String url = "";

                try {
                    // The archive is written to a temporary file named from the current time. It
                    // is then stored in the temporary file cache with 120 as the timeout argument,
                    // and the URL the cache returns is handed to the view's download.
                    File file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".zip");
                    out = new FileOutputStream(file);
                    fileService.batchDownload(downloadRequest, out, userAgent);
                    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    url = cache.saveAsUrl(file.getName(), new FileInputStream(file), 120);
                } catch (FileNotFoundException e) {
                	e.printStackTrace();
                } catch (IOException e) {
                	e.printStackTrace();
                }
                getView().download(url);
            }
		} else if(YSQ_OPE_HISTORY.equals(evt.getItemKey())){
			// Single-file history opens the operation-log list modally and passes the first
			// selected row's primary key as the fileId parameter, which ShareFileLogPlugin uses to
			// filter the log.
			FormShowParameter formShowParameter = KdPageUtils.toListPage(YSQ_RPA_FILE_LOG, ShowType.Modal, null);
			BillList list = (BillList)this.getControl("billlistap");
        	ListSelectedRowCollection selectedRows = list.getSelectedRows();
        	formShowParameter.setCustomParam("fileId", Long.parseLong(selectedRows.get(0).getPrimaryKeyValue().toString()));
        	//设置关闭回调处理
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_CALL_BACK_FILE_LOG_LIST"));
            //使用当前view显示出页面
            getView().showForm(formShowParameter);
            return;
        } else if(YSQ_OPE_ALL_HISTORY.equals(evt.getItemKey())) {
			// All-history opens the same log list without a fileId, so the log plugin applies no
			// file filter.
			FormShowParameter formShowParameter = KdPageUtils.toListPage(YSQ_RPA_FILE_LOG, ShowType.Modal, null);
			//设置关闭回调处理
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_CALL_BACK_FILE_LOG_LIST"));
            //使用当前view显示出页面
            getView().showForm(formShowParameter);
            return;
		} else if(YSQ_SET_TAGS.equals(evt.getItemKey())) {
			// The tag form receives every selected primary key as a Long list in fileIds;
			// ShareFileSetTagsFormPlugin reads that list both to prefill tags and to save them.
			FormShowParameter formShowParameter = KdPageUtils.toFormPage(YSQ_SET_TAGS, ShowType.Modal, null);
			BillList list = (BillList)this.getControl("billlistap");
        	ListSelectedRowCollection selectedRows = list.getSelectedRows();
        	List<Long> fileIds = new ArrayList<Long>();
        	for(ListSelectedRow row:selectedRows) {
        		fileIds.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
        	}
        	formShowParameter.setCustomParam("fileIds", fileIds);
        	//设置关闭回调处理
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_FILE_TAG_LIST));
            //使用当前view显示出页面
            getView().showForm(formShowParameter);
            return;
		}
    }

    /** 将所选文件的首个附件放入同一个下载目录，并记录下载日志 */
    private List<BatchDownloadRequest.Dir> createDirAndFileByAttPanel(List<DynamicObject> list) {
        // Each attachment URL must contain 'path=', and the stored file path is the text after the
        // first 'path=' up to the next '&'. For '/download?path=/s/a.pdf&x=1' the entry is
        // (attachment name, '/s/a.pdf'). A URL without 'path=' adds no file, but a download is
        // still logged for that record.
        List<BatchDownloadRequest.Dir> requestDirList = new ArrayList<>();
        BatchDownloadRequest.Dir testDir = new BatchDownloadRequest.Dir("");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        ArrayList testFile = new ArrayList();
        Iterator modelIterator = list.iterator();
        while(modelIterator.hasNext()) {
            DynamicObject model = (DynamicObject)modelIterator.next();
            // get(0) requires the record to have at least one attachment in attachmentpanel.
            Map<String, Object> map = (Map<String, Object>)AttachmentServiceHelper.getAttachments("ysq_rpa_sfile", Long.valueOf(model.getLong("id")), "attachmentpanel").get(0);
            String atturl = (String)map.get("url");
            if (atturl.indexOf("path=") != -1) {
                String[] urlsplit = atturl.split("path=");
                String path = urlsplit[1];
                String[] split = path.split("&");
                String name = (String)map.get("name");
                BatchDownloadRequest.File aFile = new BatchDownloadRequest.File(name, split[0]);
                testFile.add(aFile);
            }

            EsUtils.addFileEsIndex(model.getLong("id"), model.getString("ysq_file_name"), OperateFileLog.Type.PAGE_DOWNLOUD.getType(), null, UserUtils.getCurrUserId(), model.getLong("ysq_org_id"), null);
        }

        // The collected files are set on the one folder and returned as a one-element list, which
        // itemClick copies into the request's folder array.
        BatchDownloadRequest.File[] testArray = new BatchDownloadRequest.File[testFile.size()];
        testDir.setFiles((BatchDownloadRequest.File[])testFile.toArray(testArray));
        requestDirList.add(testDir);
        return requestDirList;
    }

    /** 根据附件数据生成下载目录
     * @param fileName
     * @param attachmentData
     * @return
     */
    private BatchDownloadRequest.Dir createDirAndFileByAttPanel1(String fileName, List<Map<String, Object>> attachmentData) {
        // Unlike createDirAndFileByAttPanel, every attachment in attachmentData is added, under a
        // folder named fileName, using the same 'path=' extraction.
        BatchDownloadRequest.Dir attpanelDir = new BatchDownloadRequest.Dir(fileName);
        ArrayList attpanelFile = new ArrayList();

        for (Map<String, Object> map : attachmentData){
            String atturl = (String)map.get("url");
            if (atturl.indexOf("path=") != -1) {
                String[] urlsplit = atturl.split("path=");
                String path = urlsplit[1];
                String[] split = path.split("&");
                String name = (String)map.get("name");
                BatchDownloadRequest.File aFile = new BatchDownloadRequest.File(name, split[0]);
                attpanelFile.add(aFile);
            }
        }
        BatchDownloadRequest.File[] files = new BatchDownloadRequest.File[attpanelFile.size()];
        files = (BatchDownloadRequest.File[])attpanelFile.toArray(files);
        attpanelDir.setFiles(files);
        return attpanelDir;
    }
    
    /**
     * Handles the modal forms this list opened. The upload and tag forms signal success by
     * returning any non-null value, which shows a notice and runs the refresh operation; a null
     * return changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (CLOSE_CALL_BACK_PERSON_LIST.equals(actionId)) {
            if(returnData != null) {
                this.getView().showSuccessNotification("上传成功。");
                this.getView().invokeOperation(REFRESH);
            }
        }else if(CLOSE_CALL_BACK_FILE_TAG_LIST.equals(actionId)) {
        	if(returnData != null) {
        		this.getView().showSuccessNotification("修改成功。");
                this.getView().invokeOperation(REFRESH);
        	}
        }
    }
}
