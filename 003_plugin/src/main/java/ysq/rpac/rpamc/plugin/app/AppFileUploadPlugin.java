/*
 * Reads process package files that a user uploads through an attachment panel and fills the form
 * from their contents. Before each upload three model fields are cleared; after upload each file
 * is fetched from the temporary file cache, parsed into a map, matched to an existing app record
 * by process code (or given a new id), and every zip entry named as a file-type parameter's
 * default value is stored in the attachment file service. The stored paths are kept as JSON in a
 * model field, and the remove handler reads that JSON to delete the same files. The model fields
 * are the only state shared between the upload, afterUpload and remove handlers.
 */
package ysq.rpac.rpamc.plugin.app;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.model.dto.ParamDTO;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.StringUtil;

/**
 * Listens to the attachment panel both for uploads and for mark events; the mark handler does
 * nothing.
 */
public class AppFileUploadPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener {
    private static Log log = LogFactory.getLog(AppFileUploadPlugin.class);
    /**
     * 加密密钥
     */
    private final static String key = "<encryption-key>";
    /**
     * app包信息存储字段Key
     */
    private static final String YSQ_IPKG_INFO_TAG = "ysq_ipkg_info_tag";
    /**
     * 文件路径list
     */
    private static final String YSQ_FILE_PATH_LIST = "ysq_file_path_list";

    /**
     * Model field that receives the app record id found or generated for the uploaded package's
     * process code.
     */
    private static final String YSQ_APP_MINE_ID = "ysq_app_mine_id";
    @Override
    public void registerListener(EventObject e) {
        // The panel key must match the control on the form, or no listener is attached.
        AttachmentPanel panel = this.getView().getControl("ysq_attachmentpanelap");
        // 添加角标事件监听器
        panel.addMarkListener(this);
        // Registering as upload listener is what makes the panel call upload, afterUpload and
        // remove on this plugin.
        panel.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        // 上传前清除临时存储
        getModel().setValue(YSQ_IPKG_INFO_TAG, "");
        getModel().setValue(YSQ_FILE_PATH_LIST, "");
        // Without this reset, info, paths and id from an earlier file would remain when the new
        // file fails to parse or has no file parameters, because afterUpload only writes these
        // fields on success.
        getModel().setValue(YSQ_APP_MINE_ID, "");
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        List<String> fileUrls = new ArrayList<>();
        // After the loops this holds the parse result of the last non-blank url, and it is null if
        // that one failed; the form is filled only from this value.
        Map<String, Object> map = null;
        // Keeps the url of the last event entry after the loop, which is the value written to
        // ysq_proc_file.
        String urlStr = null;
        for (Object url : evt.getUrls()) {
            urlStr = (String) ((Map) url).get("url");
            fileUrls.add(urlStr);
        }
        for (String fileUrl : fileUrls) {
            if (StringUtils.isNotBlank(fileUrl)) {
                map = urlToStream(fileUrl);
                if (map != null) {
                    // 根据流程编码查询我的应用是否已经存在，并记录其id，没有的话就生成一个新的id
                    Map<String, Object> appInfo = MapUtils.getMap(map, "proAppInfos");
                    // MapUtils returns null when proAppInfos or appSn is absent, so the query then
                    // filters on a null code.
                    String procCode = MapUtils.getString(appInfo, "appSn");
                    DynamicObject appMineObj = QueryServiceHelper.queryOne("ysq_app_mine", "id",
                            new QFilter[]{new QFilter("ysq_proc_code", "=", procCode)});
                    // When no app record has this process code, a fresh long id is generated and
                    // stored so later steps can use it before any record exists.
                    if (appMineObj == null) {
                        long appMineId = ID.genLongId();
                        getModel().setValue(YSQ_APP_MINE_ID, appMineId);
                    } else {
                        getModel().setValue(YSQ_APP_MINE_ID, appMineObj.getLong("id"));
                    }
                    // 上传文件类型参数默认值对应的文件并记录路径
                    uploadDefValueFile(map, fileUrl);
                }
            }
        }
        // Fields are filled once, from the last parsed package, not once per uploaded file.
        if (map != null) {
            Control control = (Control) evt.getSource();
            IDataModel model = control.getModel();
            model.setValue("ysq_proc_file", urlStr);
            model.setValue("ysq_proc_code", map.get("proCode"));
            model.setValue("ysq_last_version", map.get("proVersion"));
            model.setValue("ysq_app_explain", map.get("proDesc"));
            model.setValue("ysq_pro_change", map.get("proChange"));
            model.setValue("ysq_studio_ver", map.get("proStudio"));
            String params = (String) map.get("Inputs");
            // An empty JSON array "[]" counts as no parameters, so ysq_param_tag is left as it
            // was.
            if (StringUtils.isNotBlank(params) && !StringUtils.equals(params, "[]")) {
                model.setValue("ysq_param_tag", map.get("Inputs"));
            }
            Map proAppExteInfoMap = (Map) map.get("proAppExteInfos");
            model.setValue("ysq_app_name", MapUtils.getString(proAppExteInfoMap, "appName"));
            // The whole parsed map is kept as JSON so the package info stays available on the
            // form.
            model.setValue(YSQ_IPKG_INFO_TAG, JSONObject.toJSONString(map));
        }
    }

    @Override
    public void remove(UploadEvent evt) {
        // 文件移除时需要删除存储在fileService的对应文件
        String paramDTOJson = (String) getModel().getValue(YSQ_FILE_PATH_LIST);
        // Only a non-blank value that StringUtil accepts as JSON is parsed; otherwise nothing is
        // deleted.
        if (StringUtils.isNotBlank(paramDTOJson) && StringUtil.isJSON(paramDTOJson)) {
            List<ParamDTO> paramDTOS = JSONObject.parseArray(paramDTOJson, ParamDTO.class);
            for (ParamDTO paramDTO : paramDTOS) {
                String filePath = paramDTO.getFilePath();
                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                // Each path recorded by uploadDefValueFile is deleted from the attachment file
                // service.
                attachmentFileService.delete(filePath);
            }
        }
    }

    /**
     * Required by AttachmentMarkListener; no mark behaviour is defined.
     */
    @Override
    public void mark(AttachmentMarkEvent evt) {

    }

    /**
     * 输入流读取文件内容处理为map
     */
    public Map<String, Object> urlToStream(String url) {
        // Returns null whenever fetching or parsing fails, for example when the url has no query,
        // a query pair has no "=", or the cache has no content; the error is only logged.
        InputStream inStream = null;
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            // The cache key comes from the url query: "configKey=a&id=b" gives configKey a and id
            // b, which select the cached file.
            String[] queryParams = new URL(url).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>();
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();
            return IsearchFileUtils.readIpkgFile(inStream);
        } catch (Exception e) {
            log.error("文件解析失败。");
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                log.error("文件解析失败。");
            }
        }
        return null;
    }

    /**
     * 文件流处理函数
     */
    private void uploadDefValueFile(Map<String, Object> ipkgInfoMap, String url) {
        // Both keys must be present; otherwise no entries are extracted and the path list field
        // stays as cleared by upload.
        if (ipkgInfoMap.containsKey("Inputs") && ipkgInfoMap.containsKey("proAppInfos")) {
            ArrayList<ParamDTO> fileParamList = new ArrayList<>();
            String procParams = MapUtils.getString(ipkgInfoMap, "Inputs");
            String globalVar = MapUtils.getString(ipkgInfoMap, "GlobalVar");
            // Parameter definitions come from the Inputs and GlobalVar strings of the package.
            List<ParamsVo> paramsVos = IsearchFileUtils.analysisParam(procParams, globalVar);
            for (ParamsVo paramsVo : paramsVos) {
                if (StringUtils.equals(paramsVo.getParamsType(), "file")) {
                    ParamDTO paramDTO = new ParamDTO();
                    paramDTO.setParamName(paramsVo.getParamsName());
                    // The default value of a file parameter is the package-relative path of its
                    // file, used below to find the zip entry.
                    paramDTO.setFileName(paramsVo.getParamsDefValue());
                    fileParamList.add(paramDTO);
                }
            }
            if (CollectionUtils.isNotEmpty(fileParamList)) {

                String line = null;
                InputStream inStream = null;
                // The file is fetched again from the cache because urlToStream has already read
                // and closed its stream.
                TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                try {
                    String[] queryParams = new URL(url).getQuery().split("&");
                    Map<String, String> downloadFileParams = new HashMap<>();
                    for (String queryParam : queryParams) {
                        String[] p = queryParam.split("=");
                        downloadFileParams.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
                    inStream = content.getInputStream();
                } catch (Exception e) {
                    log.error("文件解析失败。");
                }
                ArrayList<ParamDTO> paramDTOS = new ArrayList<>();
                ZipEntry nextEntry = null;
                try {
                    // Entry names are decoded as GBK, so non-ASCII names must be stored in that
                    // encoding to match.
                    ZipInputStream zipInputStream = new ZipInputStream(inStream, Charset.forName("GBK"));
                    try {

                        while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                            String name = nextEntry.getName();
                            // Prefixing "./" lets names match defaults written relatively: entry
                            // "res/a.xlsx" becomes "./res/a.xlsx" and must equal the default value
                            // exactly.
                            name = "./" + name;
                            // The first match reads the entry into baos; a later match finds the
                            // entry read to its end and uploads the same bytes again.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            for (ParamDTO paramDTO : fileParamList) {
                                if (StringUtils.equals(paramDTO.getFileName(), name)) {
                                    String[] split = name.split("/");
                                    // Only the last path segment is kept as the stored file name:
                                    // "./res/a.xlsx" gives "a.xlsx".
                                    String fileName = split[split.length - 1];
                                    byte[] buffer = new byte[9000];
                                    int len;
                                    // 读取zip中当前文件的内容
                                    while ((len = zipInputStream.read(buffer)) != -1) {
                                        baos.write(buffer, 0, len);
                                    }
                                    ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
                                    //上传文件获取路径
                                    String filePath = uploadFile(swapStream, fileName);
                                    baos.close();
                                    // The recorded name is the short file name, while the
                                    // parameter name links the stored file back to its input.
                                    ParamDTO param = new ParamDTO();
                                    param.setFilePath(filePath);
                                    param.setFileName(fileName);
                                    param.setParamName(paramDTO.getParamName());
                                    paramDTOS.add(param);
                                }
                            }
                        }
                    } finally {
                        if (zipInputStream != null) {
                            zipInputStream.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Written even when extraction failed partway, so the field then holds only the
                // entries stored so far, possibly "[]".
                getModel().setValue(YSQ_FILE_PATH_LIST, JSONObject.toJSONString(paramDTOS));
            }

        }
    }

    /**
     * 附件保存到fileService 返回路径
     */
    private String uploadFile(InputStream is, String fileName) {
        String uploadPath = null;
        try {
            RequestContext context = RequestContext.get();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            MainEntityType attaFiledEntityType = MetadataServiceHelper.getDataEntityType("bd_attachment");
            String tableName = attaFiledEntityType.getAlias();
            // One id is generated against the attachment entity's table alias and becomes part of
            // the storage path.
            String[] ids = DBServiceHelper.genStringIds(tableName, 1);
            String attPk = null;
            if (ids != null && ids.length > 0) {
                attPk = ids[0];
            }
            // A dash-free random UUID folder keeps two files with the same name on distinct paths.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String path = FileNameUtils.getAttachmentFileName(context.getTenantId(), context.getAccountId(), attPk, uuid + "/" + fileName);
            FileItem fileItem = new FileItem(fileName, path, is);
            // 保存文件到到文件服务器
            uploadPath = fileService.upload(fileItem);
            return uploadPath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭流
            close(is);
        }
        return uploadPath;
    }

    /**
     * 关闭流的方法
     */
    private void close(InputStream is) {
        // Accepts null and reports close failures without rethrowing them.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
