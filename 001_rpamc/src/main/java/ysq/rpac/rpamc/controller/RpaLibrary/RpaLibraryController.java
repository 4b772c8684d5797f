/*
 * Exposes GET endpoints over the ysq_rpa_library entity: upload a component package by URL, check
 * whether the caller owns a component code, and list every stored component. An upload stores the
 * URL as an attachment under a freshly generated id and reads back the stored attachment URL. It
 * then downloads that URL twice, once for base fields through IsearchFileUtils and once for the
 * .ilib entries through readPackage. A record with the same code is replaced only when the caller
 * created it, and the new record is saved under the attachment's id. Failures in the upload and
 * sync endpoints are caught and returned through CustomApiResult.success with code -1 and a
 * message.
 */
package ysq.rpac.rpamc.controller.RpaLibrary;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqLibraryConstant;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;
import ysq.rpac.rpamc.common.model.LibraryVO;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.PermOrgsUtils;

@ApiController(value = "rpaLibrary", desc = "自定义组件")
public class RpaLibraryController {

    /**
     * Attachment panel key shared by upload, getAttachments and the sync listing, so all of them
     * address the same attachment set.
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    private static Log log = LogFactory.getLog(RpaLibraryController.class);

    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes, compared against the size the caller reports, not
     * against the bytes actually downloaded.
     */
    private final Integer MAX_PACKAGE_SIZE = 200 * 1024 * 1024;

    /**
     * Each step returns early with code -1 on failure, in this order: size check, URL check,
     * attachment upload, package parsing, conflict check and save; size must be non-null because
     * the comparison unboxes it.
     */
    @ApiGetMapping(value = "/library", desc = "自定义组件上传")
    public CustomApiResult<ISearchCustomApiResultVO> saveCustomComponent(@ApiParam("组件上传url") String url,
                                                                         @ApiParam("文件大小") Integer size) {
        if (size > MAX_PACKAGE_SIZE) {
            log.error("ipkg包太大,不继续解析");
            ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
            result.setCode(-1);
            result.setMsg("ipkg包超过200MB");
            return CustomApiResult.success(result);
        }
        if (url == null || url.isEmpty()) {
            return CustomApiResult.success(ISearchCustomApiResultVO.fail("url is empty", -1));
        }
        Long userId = RequestContext.get().getCurrUserId();
        // A random UUID with its dashes removed gives a 32-character name plus ".ipkg"; the id is
        // generated before any record exists so the attachment and the later saved record share
        // it.
        String fileName = UUID.randomUUID().toString().replace("-", "") + ".ipkg";
        long libraryId = ID.genLongId();
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> attach = new HashMap<>();
        String path = null;
        Map<String, Object> baseInfo;
        Map<String, String> extraInfo;
        try {
            attach.put("uid", UUID.randomUUID().toString());
            attach.put("name", fileName);
            attach.put("size", 0);
            attach.put("url", url);
            list.add(attach);
            AttachmentServiceHelper.upload("ysq_rpa_library", libraryId, ATTACHMENT_PANEL, list);
            // The URL is read back from the attachment service and the stored copy is parsed, not
            // the caller's URL; an empty attachment list makes get(0) throw, which the catch below
            // reports as an attachment failure.
            List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_library", libraryId, ATTACHMENT_PANEL);
            path = attachmentpanel.get(0).get("url").toString();
        } catch (Exception e) {
            log.error("获取附件url失败");
            ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
            result.setCode(-1);
            result.setMsg("获取附件url失败");
            return CustomApiResult.success(result);
        }
        try {
            // Each call opens its own HTTP connection, so the package is downloaded twice.
            baseInfo = urlToStream(path);
            extraInfo = getExtraInfo(path);
        } catch (Exception e) {
            log.error("自定义组件ipkg包解析失败");
            ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
            result.setCode(-1);
            result.setMsg("文件解析失败");
            return CustomApiResult.success(result);
        }
        // readPackage puts libShowName whenever it returns, so in practice this check rejects an
        // empty base map.
        if (baseInfo.isEmpty() || extraInfo.isEmpty()) {
            log.error("自定义组件ipkg包解析失败");
            ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
            result.setCode(-1);
            result.setMsg("文件解析失败");
            return CustomApiResult.success(result);
        }
        try {
            // A missing proCode throws here, and the catch below reports it as a database write
            // failure.
            String proCode = baseInfo.get("proCode").toString();
            // The lookup matches on code alone, across all users, so a code held by another
            // creator blocks the upload.
            DynamicObject sameNameLibrary = this.findSameNameLibrary(proCode);
            if (sameNameLibrary != null) {
                DynamicObject dynamicObject = sameNameLibrary.getDynamicObject("creator");
                Long creatorId = dynamicObject.getLong("masterid");
                // The creator's masterid is compared with the caller's id; equal ids mean the
                // caller is uploading a new version of their own component.
                if (!creatorId.equals(userId)) {
                    log.error("组件命名冲突，上传中止");
                    ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
                    result.setCode(-1);
                    result.setMsg("组件名冲突");
                    return CustomApiResult.success(result);
                }
                // Runs before saveLibrary, so the old record and its attachments are gone before
                // the new record is written; if deletion throws, nothing new is saved.
                deleteOldVersionLib(proCode, userId, sameNameLibrary.getLong("id"));
            }
            saveLibrary(baseInfo, extraInfo, libraryId, size);
        } catch (Exception e) {
            log.error("组件写入数据库失败");
            ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
            result.setCode(-1);
            result.setMsg("组件写入数据库失败");
            return CustomApiResult.success(result);
        }
        ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
        result.setCode(0);
        result.setMsg("上传成功");
        return CustomApiResult.success(result);
    }

    /**
     * Query errors are logged and yield null, so a failed lookup is treated as no conflict.
     */
    private DynamicObject findSameNameLibrary(String proCode) {
        QFilter codeFilter = new QFilter("ysq_lib_code", "=", proCode);
        DynamicObject model = null;
        try {
            model = BusinessDataServiceHelper.loadSingle(
                    "ysq_rpa_library",
                    YsqLibraryConstant.selAllFileds(),
                    new QFilter[]{codeFilter});
        } catch (Exception e) {
            log.error("DB query error");
        }
        return model;
    }

    @ApiGetMapping(value = "/library/activated", desc = "组件是否存在")
    public CustomApiResult<ISearchCustomApiResultVO> libraryActivated(@ApiParam("组件编号") String libCode) {
        ServiceApiContext.getRequest().getRequestHeaders();
        Long userId = RequestContext.get().getCurrUserId();
        Map<String, Boolean> res = new HashMap<>();
        // Only a component with this code created by the current user counts as existing.
        if (existLibrary(libCode, userId)) {
            res.put("existed", true);
        } else {
            res.put("existed", false);
        }
        ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
        result.setResult(res);
        result.setCode(0);
        result.setMsg("success");
        CustomApiResult customApiResult = new CustomApiResult();
        customApiResult.setData(result);
        return customApiResult;
    }

    @ApiGetMapping(value = "/library/sync", desc = "同步自定义组件")
    public CustomApiResult<ISearchCustomApiResultVO> syncLibrary() {
        List<LibraryVO> list = new ArrayList<>();
        DynamicObject[] models = null;
        try {
            // With a null filter every component of every user is loaded.
            models = BusinessDataServiceHelper.load("ysq_rpa_library", YsqLibraryConstant.selAllFileds()
                    , null);
            for (DynamicObject model : models) {
                // Any record with a null code, change time, size, version or description makes
                // toString throw, and the whole listing is returned as DB ERROR.
                Long id = (Long) model.get("id");
                List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments("ysq_rpa_library", id, ATTACHMENT_PANEL);
                String path = attachmentpanel.get(0).get("url").toString();
                LibraryVO libraryVO = new LibraryVO();
                String prefix = "/doc/ilib/";
                String prefixDown = "/attachment";

                // 设置自定义组件下载地址
                libraryVO.setLibUrl(prefix + id.toString() + "/" + model.get("ysq_lib_code").toString() + ".ipkg");

                // 设置自定义组件组件唯一编码
                libraryVO.setLibCode(model.get("ysq_lib_code").toString());

                // 组件下载上传地址
                path = prefixDown + path.split("attachment")[1];
                libraryVO.setLibKdUrl(path);

                // 设置自定义组件项目修改时间
                libraryVO.setProChange(model.get("ysq_lib_pro_change").toString());

                // 设置自定义组件包大小
                libraryVO.setLibSize(Integer.valueOf(model.get("ysq_lib_size").toString()));

                // 设置自定义组件版本
                libraryVO.setLibVer(model.get("ysq_lib_ver").toString());

                // 设置自定义组件描述
                libraryVO.setLibDesc(model.get("ysq_lib_desc").toString());

                // 设置自定义组件创建者
                DynamicObject createUser = model.getDynamicObject("creator");
                // A missing creator yields an empty user name instead of an error.
                if (null != createUser) {
                    libraryVO.setUserName(createUser.getString("name"));
                } else {
                    libraryVO.setUserName("");
                }
                list.add(libraryVO);
            }
        } catch (Exception e) {
            // One failing record discards the whole list; no partial result is returned.
            log.error("自定义组件列表数据库查询失败");
            ISearchCustomApiResultVO error = new ISearchCustomApiResultVO();
            error.setMsg("DB ERROR");
            error.setCode(-1);
            return CustomApiResult.success(error);
        }
        ISearchCustomApiResultVO res = new ISearchCustomApiResultVO();
        res.setMsg("success");
        res.setCode(0);
        res.setResult(list);
        return CustomApiResult.success(res);
    }

    /**
     * A query exception is logged and reported as false, the same as no match.
     */
    private Boolean existLibrary(String libCode, Long userId) {
        QFilter codeFilter = new QFilter("ysq_lib_code", "=", libCode);
        QFilter userFilter = new QFilter("creator", "=", userId);
        DynamicObject[] models = null;
        try {
            models = BusinessDataServiceHelper.load("ysq_rpa_library", "id"
                    , new QFilter[]{codeFilter, userFilter});
        } catch (Exception e) {
            log.error("DB query error");
        }
        if (models == null || models.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Opens the connection and hands the raw stream to readPackage, whose try-with-resources
     * closes the wrapping zip stream.
     */
    public Map<String, String> getExtraInfo(String url) throws IOException {
        InputStream inStream = null;
        Map<String, String> map = null;
        URL path = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) path.openConnection();
        inStream = conn.getInputStream();
        map = readPackage(inStream);
        return map;
    }

    /**
     * Scans the zip entries in order and parses every non-empty .ilib entry as JSON; libMenu takes
     * NodeMenuGroup from node_panel and libShowName joins the non-empty NodeTitle values with
     * commas, so entries titled "A" and "B" give "A,B". With no .ilib entries libShowName is the
     * empty string.
     */
    private Map<String, String> readPackage(InputStream inputStream) throws IOException {
        List<String> lt = new ArrayList<>();
        Map<String, String> returnMap = new HashMap<>();
        try (ZipArchiveInputStream is = new ZipArchiveInputStream(inputStream);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));) {
            ZipArchiveEntry entry = null;
            while ((entry = is.getNextZipEntry()) != null) {
                // Empty entries are skipped; entries with an unknown size (-1, sizes written after
                // the data) are read too.
                if (!entry.isDirectory() && entry.getSize() != 0 && entry.getName().endsWith(".ilib")) {
                    // Text is read through the shared reader, which sits on the zip stream
                    // positioned at the current entry.
                    StringBuffer out = new StringBuffer();
                    readFromInputStream(reader, out);
                    // A blank entry is skipped before JSON parsing.
                    if (!StringUtils.isNotBlank(out.toString())) {
                        continue;
                    }
                    Map map = (Map) JSONObject.parse(out.toString());
                    // A missing node_panel throws, which the catch below turns into a
                    // RuntimeException.
                    Map<String, String> node_panel = (Map) map.get("node_panel");
                    // libMenu is set before the title check, so an entry without a title still
                    // sets it, and each later .ilib entry overwrites the earlier value.
                    returnMap.put("libMenu", node_panel.get("NodeMenuGroup"));
                    String nodeTitle = node_panel.get("NodeTitle");
                    if (nodeTitle == null || nodeTitle.isEmpty()) {
                        continue;
                    }
                    lt.add(nodeTitle);
                }
            }
            String trueNodeTile = Joiner.on(",").join(lt);
            returnMap.put("libShowName", trueNodeTile);
        } catch (Exception e) {
            // Every parse error becomes a RuntimeException without a cause, which the upload
            // endpoint reports as a file parse failure.
            throw new RuntimeException();
        }
        return returnMap;
    }

    /**
     * Lines are appended without their line breaks; this still parses as long as no JSON string
     * spans lines.
     */
    private void readFromInputStream(BufferedReader reader, StringBuffer out) throws IOException {
        String line = null;
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }
    }

    /**
     * Produces "RPALibrary_" + the current yyyyMM + "_" + a five-digit number.
     */
    private static String getBillNo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        String format = sdf.format(new Date());
        // Math.random() lies in [0,1), so the cast yields 10000 to 99999; for example 0.5 gives
        // 0.5*90000+10000 = 55000.
        int i = (int) (Math.random() * 90000 + 10000);
        String billNo = "RPALibrary_" + format + "_" + i;
        return billNo;
    }

    /**
     * Removes the attachments of the matched record's id first, then deletes every record with
     * this code and creator; a failure surfaces as a RuntimeException that the upload endpoint
     * reports as a database write failure.
     */
    private void deleteOldVersionLib(String libCode, Long userId, long id) {
        QFilter codeFilter = new QFilter("ysq_lib_code", "=", libCode);
        QFilter userFilter = new QFilter("creator", "=", userId);
        try {
            AttachmentServiceHelper.remove("ysq_rpa_library", id);
            DeleteServiceHelper.delete("ysq_rpa_library", new QFilter[]{codeFilter, userFilter});
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Maps base fields (proCode, proVersion, proDesc, proChange) and extra fields (libMenu,
     * libShowName) onto a new record; the size is stored as its decimal string and billstatus
     * starts as "A".
     */
    private void saveLibrary(Map<String, Object> base, Map<String, String> extra, Long libraryId, Integer size) {
        DynamicObject library = null;
        try {
            library = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_library");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Uses the id the attachment was uploaded under, so sync can find the package through this
        // record's id.
        library.set("id", libraryId);
        library.set("ysq_lib_code", base.get("proCode"));
        library.set("ysq_lib_ver", base.get("proVersion"));
        library.set("ysq_lib_desc", base.get("proDesc"));
        library.set("ysq_lib_menu", extra.get("libMenu"));
        library.set("ysq_lib_show_name", extra.get("libShowName"));
        library.set("ysq_lib_size", String.valueOf(size));
        library.set("ysq_lib_pro_change", base.get("proChange"));
        library.set("billno", getBillNo());
        library.set("billstatus", "A");
        Long userId = RequestContext.get().getCurrUserId();
        library.set("creator", userId);
        // The record's org comes from PermOrgsUtils for the current user.
        library.set("org", PermOrgsUtils.libraryNewOrgId(userId, null));
        SaveServiceHelper.save(new DynamicObject[]{library});
    }

    /**
     * Downloads the package and lets IsearchFileUtils.readIpkgFile build the base map that the
     * upload endpoint reads proCode from.
     */
    private Map<String, Object> urlToStream(String url) throws Exception {
        InputStream inStream = null;
        Map<String, Object> map = null;
        URL path = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) path.openConnection();
        inStream = conn.getInputStream();
        map = IsearchFileUtils.readIpkgFile(inStream);
        return map;
    }

    /**
     * Returns null for a null or zero user id; otherwise reads the org of the "studio"-type
     * ysq_rpa_agent record created by that user.
     */
    private static Long getStudioOrgByUserId(Long userId) {
        if (userId == null || 0 == userId) {
            return null;
        }
        QFilter userIdFilter = new QFilter("creator", "=", userId);
        QFilter typeFilter = new QFilter("ysq_agent_type", "=", "studio");
        DynamicObject studioInfo = QueryServiceHelper.queryOne("ysq_rpa_agent", "org",
                new QFilter[]{userIdFilter, typeFilter});
        return studioInfo.getLong("org");
    }
}
