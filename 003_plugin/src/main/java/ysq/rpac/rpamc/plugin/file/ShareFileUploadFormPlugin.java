/*
 * Validates and submits the files gathered in an upload dialog when its OK button is clicked.
 * beforeClick reads the attachment panel's entries and rejects the whole batch on the first empty,
 * over-long, special-character or disallowed-type name, cancelling the click and showing an error.
 * It then checks the summed sizes against the capacity from ShareFileServiceHelper and normalizes
 * the optional tag field. Only when every check passes does it hand the entries and tags to
 * ShareFileServiceHelper.uploadFileList and return true to the parent view.
 */
package ysq.rpac.rpamc.plugin.file;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import ysq.rpac.rpamc.common.constant.YsqShareFileConstant;
import ysq.rpac.rpamc.common.enums.ResultStatusEnums;
import ysq.rpac.rpamc.common.servicehelper.ShareFileServiceHelper;
import ysq.rpac.rpamc.common.utils.StringUtil;

public class ShareFileUploadFormPlugin extends AbstractFormPlugin {
    private final Log log = LogFactory.getLog(this.getClass());
    private static final String KEY_BTNOK = "btnok";
    private static final String YSQ_FILE_TAGS = "ysq_file_tags";
    private static final String KEY_YSQ_ATTACHMENTPANELAP = "ysq_attachmentpanelap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnOk = this.getView().getControl(KEY_BTNOK);
        // This listener is what routes OK clicks into beforeClick.
        btnOk.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String ctlName = control.getKey();
        AttachmentPanel panel = this.getControl(KEY_YSQ_ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentDataList = panel.getAttachmentData();

        if (CollectionUtils.isEmpty(attachmentDataList)){
            this.getView().showErrorNotification("上传的文件不能为空。");
            evt.setCancel(true);
            return;
        }
        // Accumulates each entry's "size" value so capacity is checked for the batch as a whole,
        // not per file.
        int size = 0;

        for (Map<String, Object> attachmentData : attachmentDataList){
            String name = (String)attachmentData.get("name");
            if (StringUtil.isEmpty(name)){
                evt.setCancel(true);
                this.getView().showErrorNotification("文件名不能为空。");
                return;
            }

            if (name.length()>ShareFileServiceHelper.MAX_FILE_NAME_LEN){
                evt.setCancel(true);
                this.getView().showErrorNotification("文件名过长。");
                return;
            }
            if(!fileNameCheck(name)){
                evt.setCancel(true);
                this.getView().showErrorNotification("文件名不能包含特殊字符。");
                return;
            }
            if(!fileTypeCheck(name)){
                evt.setCancel(true);
                this.getView().showErrorNotification("文件类型错误，请上传*.txt,*.TXT,*.zip,*.ZIP,*.jpg,*.JPG,*.doc,*.DOC,*.docx,*.DOCX,*.xls,*.XLS,*.xlsx,*.XLSX,*.ppt,*.PPT,*.pptx,*.PPTX,*.jpeg,*.JPEG,*.png,*.PNG,*.pdf,*.PDF,*.bmp,*.BMP,*.rar,*.csv类型");
                return;
            }
            size = (Integer.parseInt(attachmentData.get("size").toString()) + size);
        }
        //文件容量限制
        Map<String, Long> licenseUseMap = ShareFileServiceHelper.getFileCapacity();
        Long used = licenseUseMap.get("used");
        Long total = licenseUseMap.get("total");
        // Sizes are compared in the same units getFileCapacity returns; with used 900, batch 200
        // and total 1000 the sum 1100 exceeds 1000 and the click is cancelled.
        if (( used + size ) > total){
            evt.setCancel(true);
            this.getView().showErrorNotification("文件空间不足，请及时清理。");
            return;
        }
        // 标签校验
        Object ysqFileTags = this.getModel().getValue(YSQ_FILE_TAGS);
        String tags = "";
        if (ysqFileTags!=null){
            String tag = ysqFileTags.toString();
            // Full-width commas become ASCII commas so either separator splits tags; the length
            // limit is then applied to this whole string, separators included.
            tag = tag.replace("，",",");
            if (tag.length()>ShareFileServiceHelper.MAX_TAG_LEN){
                evt.setCancel(true);
                this.getView().showErrorNotification(ResultStatusEnums.SHARE_FILE_TAG_LEN.getCodeMsg());
                return;
            }

            String[] split = tag.split(",");
            // Empty pieces from doubled or trailing commas are dropped and repeats collapse in the
            // set, so "a,,b,a" gives {a, b} and counts as two tags.
            Set<String> collect = Arrays.stream(split).filter(item -> StringUtils.isNoneEmpty(item))
                    .collect(Collectors.toSet());
            if (collect.size()>ShareFileServiceHelper.MAX_TAG_NUM){
                evt.setCancel(true);
                this.getView().showErrorNotification(ResultStatusEnums.SHARE_FILE_TAG_NUM.getCodeMsg());
                return;
            }
            // Stripping the set's brackets leaves comma-space separated text such as "a, b"; the
            // order follows set iteration, not the input.
            tags=collect.toString().replace("[","").replace("]","");
        }
        // tags stays empty when the tag field has no value.
        ShareFileServiceHelper.uploadFileList(attachmentDataList,tags);
        this.getView().returnDataToParent(true);
    }

    /**
     *  是否包含特殊字符  含有特殊字符 返回false
     * @param fileName
     * @return
     */
    public boolean fileNameCheck(String fileName){
        // The class matches any of \ / : * ? " < > |, and a single occurrence anywhere fails the
        // name.
        Pattern pattern=Pattern.compile("[\\\\/:\\*\\?\\\"<>\\|]");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()){
            return false;
        }
        return true;
    }
    /**
     * 文件后缀是否正确  正确返回true
     * @param fileName
     * @return
     */
    public boolean fileTypeCheck(String fileName){
        // The type is the text after the last dot, lowercased before the lookup, so "a.PDF" is
        // checked as "pdf"; a name with no dot is checked as a whole.
        String[] split = fileName.split("\\.");
        String  fileType = split[split.length-1];
        if (!YsqShareFileConstant.ALLOWED_FILE_TYPE.contains(fileType.toLowerCase())){
            return false;
        }
        return true;
    }
}
