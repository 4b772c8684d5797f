/*
 * Fills the process form from an uploaded package file. After an upload, the file's URL is split
 * into cache key and id, the content is read from the temporary file cache, and
 * IsearchFileUtils.readIpkgFile turns it into a map whose entries are copied into the process
 * fields. registerListener must attach this plugin to the attachmentpanel control, or afterUpload
 * and afterRemove never run. Removing the attachment blanks the name and version fields.
 */
package ysq.rpac.rpamc.plugin.process;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

public class ProcessFileUploadEditPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener {
    private static Log log = LogFactory.getLog(ProcessFileUploadEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        AttachmentPanel panel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        panel.addMarkListener(this);
        panel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // When several files arrive, each non-blank URL is parsed in turn, but only the last map
        // is kept, and urlStr holds the event's last URL.
        List<String> fileUrls = new ArrayList<String>();
        Map<String, Object> map = null;
        String urlStr = null;
        for (Object url : evt.getUrls()) {
            urlStr = (String) ((Map<String, Object>) url).get("url");
            fileUrls.add(urlStr);
        }
        for (String fileUrl : fileUrls) {
            if (StringUtils.isNotBlank(fileUrl)) {
                map = urlToStream(fileUrl);
            }
        }
        // A null map, from no usable URL or a parse failure, leaves the model untouched.
        if (map != null) {
            Control control = (Control) evt.getSource();
            IDataModel model = control.getModel();
            // Inputs is cast to String, so the parsed value must be a string or null.
            String params = (String) map.get("Inputs");
            model.setValue("ysq_proc_code", map.get("proCode"));
            model.setValue("ysq_proc_desc", map.get("proDesc"));
            model.setValue("ysq_proc_name", map.get("proName"));
            model.setValue("ysq_proc_file", urlStr);
            model.setValue("ysq_proc_ver", map.get("proVersion"));
            model.setValue("ysq_pro_change", map.get("proChange"));
            model.setValue("ysq_studio_ver", map.get("proStudio"));
            // The parameter field is set only when Inputs holds something other than the
            // empty-array text "[]".
            if (StringUtils.isNotBlank(params) && !StringUtils.equals(params, "[]")) {
                model.setValue("ysq_param_tag", map.get("Inputs"));
            }
            Object proAppInfos = map.get("proAppInfos");
            // An empty or absent proAppInfos sets ysq_is_app to an empty string rather than
            // keeping an earlier value.
            if(ObjectUtils.isNotEmpty(proAppInfos)) {
                model.setValue("ysq_is_app", proAppInfos.toString());
            } else {
                model.setValue("ysq_is_app", "");
            }
        }
    }

    @Override
    public void remove(UploadEvent evt) {
    }

    @Override
    public void mark(AttachmentMarkEvent evt) {
    }

    /**
     * 功能描述:url 转stream流
     */
    public Map<String, Object> urlToStream(String url) {
        InputStream inStream = null;
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        Map<String, Object> map = null;
        try {
            //解析url地址
            String[] queryParams = new URL(url).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>();
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            //获取文件流
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();

            map = IsearchFileUtils.readIpkgFile(inStream);
        } catch (Exception e) {
            log.error("文件解析失败。");
        } finally {
            // The stream is closed whether parsing succeeded or not.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                log.error("文件解析失败。");
            }
        }
        return map;
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        Control control = (Control) evt.getSource();
        IDataModel model = control.getModel();
        // Only name and version are cleared; the other fields filled on upload keep their values.
        model.setValue("ysq_proc_name", "");
        model.setValue("ysq_proc_ver", "");
    }
}
