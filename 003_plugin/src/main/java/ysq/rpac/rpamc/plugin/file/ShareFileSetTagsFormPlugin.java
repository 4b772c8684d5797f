/*
 * Backs the modal tag editor that the shared-file list opens for the files whose ids arrive in the
 * fileIds custom parameter. When exactly one file is selected, its current tags are shown. On OK,
 * the entered text is normalised and checked against length and count limits. The result is then
 * written to ysq_file_tag of every selected file, and true is returned to the parent.
 */
package ysq.rpac.rpamc.plugin.file;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqShareFileConstant;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.servicehelper.ShareFileServiceHelper;

/**
 * 描述 :  设置标签插件
 */
public class ShareFileSetTagsFormPlugin extends AbstractFormPlugin {

    private final Log log = LogFactory.getLog(this.getClass());
    private static final  String KEY_BTNOK 	= "btnok";
    private static final  String BTNCANCEL 	= "btncancel";
    private static final  String YSQ_FILE_TAGS 	= "ysq_file_tags";
    

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 确定按钮
        Button btnOk = (Button) this.getView().getControl(KEY_BTNOK);
        // 给确定按钮绑定点击事件
        btnOk.addClickListener(this);
        // 取消按钮
        Button btnClose = (Button) this.getView().getControl(BTNCANCEL);
        // 给取消按钮绑定点击事件
        btnClose.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // fileIds is the Long list supplied by the list plugin; with several files the tag field
        // is left empty.
        List<Long> fileIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("fileIds");
        if (fileIds.size()==1) {
        		QFilter qFilter = new QFilter("id","in",fileIds);
        		//如果设置的是1个文件的标签，显示当前标签
        		DynamicObject load = BusinessDataServiceHelper.loadSingle("ysq_rpa_sfile", YsqShareFileConstant.selAllFileds(), new QFilter[] {qFilter});
        		this.getModel().setValue(YSQ_FILE_TAGS, load.getString("ysq_file_tag"));
		}
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // 获取控件
        Control control = (Control) evt.getSource();
        // 获取key
        String key = control.getKey();
        // The text, with full-width commas turned into commas, is limited to MAX_TAG_LEN
        // characters, separators and spaces included. It is then split, each piece is trimmed,
        // empty pieces are dropped and duplicates are removed before the count is checked against
        // MAX_TAG_NUM. For ' a，b,,a ' the set is {a, b}.
        if (key.equals(KEY_BTNOK)) {
        		Object ysqFileTags = this.getModel().getValue(YSQ_FILE_TAGS);
        		String tags = "";
        		if(ysqFileTags != null) {
        			String tag = ysqFileTags.toString().replace("，", ",");
        			if(tag.length()>ShareFileServiceHelper.MAX_TAG_LEN) {
        				evt.setCancel(true);
        				this.getView().showErrorNotification(ResultStatusEnums.SHARE_FILE_TAG_LEN.getCodeMsg());
        				return;
        			}
        			String[] split = tag.split(",");
        			Set<String> collect = Arrays.stream(split).map(String::trim).filter(item -> StringUtils.isNoneEmpty(item)).collect(Collectors.toSet());
        			if(collect.size()>ShareFileServiceHelper.MAX_TAG_NUM) {
        				evt.setCancel(true);
        				this.getView().showErrorNotification(ResultStatusEnums.SHARE_FILE_TAG_NUM.getCodeMsg());
        				return;
        			}
        			// The set is joined through its toString with the brackets stripped, so tags
        			// are stored separated by ', ' in the set's iteration order; for {a, b} that
        			// gives 'a, b'.
        			tags = collect.toString().replace("[", "").replace("]", "");
        		}
        		
        		// An empty field leaves tags as the empty string, which clears the tags of every
        		// selected file. All selected records are loaded, updated and saved in one call.
        		List<Long> fileIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("fileIds");
            	QFilter qFilter = new QFilter("id","in",fileIds);
            	DynamicObject[] load = BusinessDataServiceHelper.load("ysq_rpa_sfile", YsqShareFileConstant.selAllFileds(), new QFilter[] {qFilter});
            	for(DynamicObject file:load) {
            		file.set("ysq_file_tag", tags);
            	}
            	SaveServiceHelper.update(load, OperateOption.create());
            
            	// Returning true makes the list's closedCallBack show a success notice and refresh
            	// the list.
            	this.getView().returnDataToParent(true);
        }
       
    }
    
}
