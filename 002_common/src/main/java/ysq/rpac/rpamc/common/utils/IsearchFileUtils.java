/*
 * Moves RPA package files between streams and the platform's attachment file service, and turns
 * package metadata into plain maps and parameter objects. readIpkgFile walks a zip package and
 * collects project, input, global-variable and script-digest fields into one map. The Inputs and
 * GlobalVar strings it returns are the JSON shape analysisParam parses, and the two-argument
 * overload uses GlobalVar to fill defaults of file-type inputs. uploadFile and uploadTempfile push
 * a stream to attachment storage, and uploadFile also builds an unsaved bd_attachment record
 * around the resulting URL. paramsBase64 and base64ToParams encode and decode run parameters as
 * UTF-8 Base64.
 */
package ysq.rpac.rpamc.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.ParamsVo;

public class IsearchFileUtils {
    /**
     * Shared logger; every method here is static and the class keeps no other state.
     */
    private  static Log log = LogFactory.getLog(IsearchFileUtils.class);
    // 读取文件流方法
    public static void readFromInputStream(InputStream is, StringBuilder out) {
        // Joins all lines of the stream into out with the line terminators dropped, so "a\nb"
        // becomes "ab", decoding as UTF-8. On a read error it logs and keeps whatever was appended
        // before the failure, and closing the reader also closes the given stream.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line = null;
            while((line=reader.readLine()) != null){
                out.append(line);
            }
        } catch (IOException e) {
            log.error("文件解析失败");
            return;
        }finally {
            if (reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    log.error("文件解析失败");
                }
            }
        }
    }

    //把临时文件上传到附件面板
    public static String uploadTempfile(String url,String name) {
        //获取文件流
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Reads the cached temporary file by its cache URL, then stores it under an attachment
        // path built from the current tenant, account, a 32-character hex UUID and the given name,
        // so repeated uploads of one name get distinct paths. Returns the location string the file
        // service reports.
        InputStream in = cache.getInputStream(url);
        FileService service = FileServiceFactory.getAttachmentFileService();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(
                requestContext.getTenantId(), requestContext.getAccountId(),uuid, name);
        FileItem fileItem = new FileItem(name, pathParam, in);
        String downUrl = service.upload(fileItem);
        return downUrl;
    }

    /**
     * Uploads the stream as a new package file and returns a bd_attachment object describing it,
     * without saving it. The stream is closed in every case, and if the upload throws, the
     * exception is only printed and the object is still returned with a null url.
     */
    public static DynamicObject uploadFile(InputStream is){
        String fileName = UUID.randomUUID().toString().replace("-","")+".ipkg";//生成唯一的文件名
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext context = RequestContext.get();
        MainEntityType attaFiledEntityType = MetadataServiceHelper.getDataEntityType("bd_attachment");
        String tableName = attaFiledEntityType.getAlias();
        // Requests one primary key for the attachment table; the same id goes into both the record
        // and the storage path, so they refer to the same attachment.
        String[] ids = DBServiceHelper.genStringIds(tableName, 1);//附件数据的主键
        String url = null;
        String attPk = null;
        // attPk stays null when no id comes back, and the path and record then both carry null.
        if (ids != null && ids.length>0){
            attPk = ids[0];
        }
        int size = 0;
        try {
            // The recorded size is what available() reports before the upload starts reading the
            // stream.
            size = is.available();
            String uuid = UUID.randomUUID().toString().replace("-","");
            // The path combines tenant, account, attachment id and a fresh UUID folder holding the
            // file, in the form "<uuid>/<32 hex>.ipkg" under that id.
            String path = FileNameUtils.getAttachmentFileName(context.getTenantId(), context.getAccountId(), attPk, uuid +"/"+fileName);
            //上传
            FileItem fileItem = new FileItem(fileName,path,is);
            url = fileService.upload(fileItem);//存储位置
            log.info("附件( " + attPk + " )的存储位置为: " + url);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            IsearchFileUtils.close(is);
        }
        DynamicObject attachFieldObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attachFieldObj.set("id", attPk);
        attachFieldObj.set("name", new LocaleString(fileName));
        attachFieldObj.set("number", UUID.randomUUID().toString());
        attachFieldObj.set("size", size);
        // Takes the text after the last dot of the generated name, which here always yields
        // "ipkg".
        attachFieldObj.set("type", fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
        attachFieldObj.set("status", "B");//文件保存状态
        attachFieldObj.set("creator", UserServiceHelper.getCurrentUserId());
        long currTime = System.currentTimeMillis();
        attachFieldObj.set("createtime", currTime);
        attachFieldObj.set("modifytime", currTime);
        attachFieldObj.set("uid", AttachmentServiceHelper.generateUid());
        attachFieldObj.set("url", url);
        attachFieldObj.set("tempfile", Integer.valueOf(1));
        attachFieldObj.set("pageid", "");
        return attachFieldObj;
    }

    public static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads an ipkg zip stream entry by entry and returns the fields it finds; keys for parts
     * absent from the package are absent from the map. Project.json and a root-level Project.pro
     * both set proName, proVersion and related keys, so whichever comes later in the archive wins.
     * Any exception, such as malformed JSON, is logged and the map filled so far is returned, so
     * an unreadable package yields a partial or empty map rather than an error.
     */
    public static Map<String, Object> readIpkgFile(InputStream inputStream) {
        Map<String, Object> returnMap = new HashMap<>();
        //Project.json 对应信息
        String procName = null;
        String procCode = null;
        String procVersion = null;
        String proChange = null;
        String proStudio = null;
        String line = null;
        //Main.py 对应信息
        String mainPyMd5 =null;
        Long  mainPySize =null;
        //ProAppInfo 对应信息
        Map<String, Object> proAppInfos = null;
        Map<String, Object> proAppExteInfos = null;
        try (ZipArchiveInputStream is = new ZipArchiveInputStream(inputStream);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"))) {
            ZipArchiveEntry entry = null;
            while ((entry = is.getNextZipEntry()) != null) {
                // Empty entries are skipped; entries with an unknown size (-1, sizes written after
                // the data) are read too.
                if (!entry.isDirectory() && entry.getSize() != 0) {
                    // An exact name match, so only a root-level Project.json is read here; it is
                    // tested before the contains checks below.
                    if ("Project.json".equals(entry.getName())) {
                        StringBuilder out = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            out.append(line);
                        }
                        if (StringUtils.isNotBlank(out.toString())) {
                            JSONObject json = JSON.parseObject(out.toString());
                            String procDesc = json.getString("proDesc");
                            // Prefers proDesc and ProName, falling back to description and name
                            // when those are blank.
                            if(StringUtils.isBlank(procDesc)){
                                procDesc = json.getString("description");
                            }
                            procName = json.getString("ProName");
                            if(StringUtils.isBlank(procName)){
                                procName = json.getString("name");
                            }
                            procVersion = json.getString("version");
                            proChange = json.getString("ProChange");
                            proStudio = json.getString("ProStudio");
                            // The project code is set to the project name; no separate code field
                            // is read.
                            procCode = procName;
                            returnMap.put("proVersion",procVersion);
                            returnMap.put("proDesc",procDesc);
                            returnMap.put("proName",procName);
                            returnMap.put("proCode",procCode);
                            returnMap.put("proChange",proChange);
                            returnMap.put("proStudio",proStudio);
                        }
                    } else if (entry.getName().contains("Project.pro")&&!entry.getName().contains("/")) {
                        StringBuilder out = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            out.append(line);
                        }
                        if (StringUtils.isNotBlank(out.toString())) {
                            JSONObject json = JSON.parseObject(out.toString());
                            // GlobalVar and ProInfo must exist here; if either is missing, the
                            // null access ends the whole scan through the outer catch, and later
                            // entries are not read.
                            JSONArray globaVarJsonArray = json.getJSONArray("GlobalVar");
                            JSONObject innerJson = json.getJSONObject("ProInfo");
                            String procDesc = innerJson.getString("ProDesc");
                            procName = innerJson.getString("ProName");
                            procVersion = innerJson.getString("ProVersion");
                            proChange = innerJson.getString("ProChange");
                            procCode = procName;
                            proStudio = innerJson.getString("ProStudio");
                            // ProAppInfos and ProAppExteInfos are nested JSON held as strings, so
                            // each is parsed a second time and copied under lower-camel keys.
                            String proAppInfosStr = innerJson.getString("ProAppInfos");
                            String proAppExteInfosStr = innerJson.getString("ProAppExteInfos");
                            returnMap.put("proVersion",procVersion);
                            returnMap.put("proDesc",procDesc);
                            returnMap.put("proName",procName);
                            returnMap.put("proCode",procCode);
                            returnMap.put("proChange",proChange);
                            returnMap.put("proStudio",proStudio);
                            if (StringUtils.isNotBlank(proAppInfosStr)){
                                proAppInfos = new HashMap<>();
                                JSONObject jsonObject = JSONObject.parseObject(proAppInfosStr);
                                proAppInfos.put("appType",jsonObject.getString("AppType"));
                                proAppInfos.put("devComCode",jsonObject.getString("DevComCode"));
                                proAppInfos.put("appSn",jsonObject.getString("AppSn"));
                                proAppInfos.put("isOpenSource",jsonObject.getString("IsOpenSource"));
                                proAppInfos.put("fileSize",jsonObject.getString("FileSize"));
                                proAppInfos.put("proChange",jsonObject.getString("ProChange"));
                                proAppInfos.put("proVersion",jsonObject.getString("ProVersion"));
                                proAppInfos.put("signCode",jsonObject.getString("SignCode"));
                                returnMap.put("proAppInfos",proAppInfos);
                            }
                            if (StringUtils.isNotBlank(proAppExteInfosStr)){
                                proAppExteInfos = new HashMap<>();
                                JSONObject jsonObject = JSONObject.parseObject(proAppExteInfosStr);
                                proAppExteInfos.put("appName",jsonObject.getString("AppName"));
                                proAppExteInfos.put("devComName",jsonObject.getString("DevComName"));
                                proAppExteInfos.put("productType",jsonObject.getString("ProductType"));
                                proAppExteInfos.put("permitCode",jsonObject.getString("PermitCode"));
                                // PermitGroupNumber is read as a Long while every other field
                                // stays a string.
                                proAppExteInfos.put("permitGroupNumber",jsonObject.getLong("PermitGroupNumber"));
                                proAppExteInfos.put("appDesc",jsonObject.getString("AppDesc"));
                                returnMap.put("proAppExteInfos",proAppExteInfos);
                            }
                            // GlobalVar is kept as JSON text; analysisParam(String, String) parses
                            // it later to resolve file-type defaults.
                            returnMap.put("GlobalVar",globaVarJsonArray.toString());
                        }
                    } else if (entry.getName().contains("Project.int")) {
                        StringBuilder out = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            out.append(line);
                        }
                        if (StringUtils.isNotBlank(out.toString())) {
                            JSONObject json = JSON.parseObject(out.toString());
                            JSONArray jsonArray = json.getJSONArray("Inputs");
                            returnMap.put("Inputs",jsonArray.toString());
                        }
                    }else if(entry.getName().contains("Main.py")) {
                        StringBuilder out = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            out.append(line);
                        }
                        // The MD5 covers the UTF-8 decoded text with line breaks removed, not the
                        // raw entry bytes, so two scripts differing only in line endings give the
                        // same digest.
                        mainPyMd5 = DigestUtils.md5Hex(String.valueOf(out));
                        // The size comes from the zip entry header rather than the decoded text,
                        // so it can differ from the length of the text the digest covers.
                        mainPySize = entry.getSize();
                        returnMap.put("mainPyMd5",mainPyMd5);
                        returnMap.put("mainPySize",mainPySize);
                    }
                }
            }

        } catch (Exception e) {
            log.error(e);
        }

        return returnMap;
    }

    /**
     * Turns a JSON array of parameter objects, such as the Inputs string from readIpkgFile, into
     * one ParamsVo per element in the same order; blank input gives an empty list. Each recognised
     * key that is present is copied as its toString value, so a boolean Value true becomes "true";
     * absent keys leave the field unset.
     */
    public static List<ParamsVo> analysisParam(String param) {
        List<ParamsVo> list = new ArrayList();
        if (StringUtils.isBlank(param)){
            return list;
        }
        List<Map<String,Object>> dataList = JSONArray.parseObject(param, ArrayList.class);
        if(CollectionUtils.isNotEmpty(dataList)) {
            for (int i = 0; i < dataList.size(); ++i) {
                Map<String, Object> map = dataList.get(i);
                ParamsVo paramsVo = new ParamsVo();
                // Value maps to the default value and IsEmpty to the required flag, both kept as
                // text without conversion.
                if (map.containsKey("Value")) {
                     paramsVo.setParamsDefValue(map.get("Value").toString());
                }
                if (map.containsKey("Help")) {
                    paramsVo.setParamsHelp(map.get("Help").toString());
                }
                if (map.containsKey("Desc")) {
                    paramsVo.setParamsDesc(map.get("Desc").toString());
                }
                if (map.containsKey("Name")) {
                    paramsVo.setParamsName(map.get("Name").toString());
                }
                if (map.containsKey("Type")) {
                    paramsVo.setParamsType(map.get("Type").toString());
                }
                if (map.containsKey("IsEmpty")) {
                    String blStr = map.get("IsEmpty").toString();
                    paramsVo.setParamsRequired(blStr);
                }
                if (map.containsKey("ChildNode")) {
                    String blStr = map.get("ChildNode").toString();
                    paramsVo.setChildNode(blStr);
                }
                if (map.containsKey("ItemPos")) {
                    String blStr = map.get("ItemPos").toString();
                    paramsVo.setItemPos(blStr);
                }
                if (map.containsKey("FileExtName")) {
                    String blStr = map.get("FileExtName").toString();
                    paramsVo.setFileExtName(blStr);
                }
                list.add(paramsVo);
            }
        }
        return list;
    }

    /**
     * Uses the same key mapping as the one-argument version, except that the default value of a
     * file-type parameter comes from the global variable list rather than from the parameter's own
     * Value.
     */
    public static List<ParamsVo> analysisParam(String param,String globalVar) {
        List<ParamsVo> list = new ArrayList();
        if (StringUtils.isBlank(param)){
            return list;
        }
        List<Map<String,Object>> dataList = JSONArray.parseObject(param, ArrayList.class);
        if(CollectionUtils.isNotEmpty(dataList)) {
            for (int i = 0; i < dataList.size(); ++i) {
                Map<String, Object> map = dataList.get(i);
                ParamsVo paramsVo = new ParamsVo();
                if (map.containsKey("Value")) {
                    // Only the type "file" takes the global-variable path; it gets the vardef of
                    // the first global variable whose varname equals this parameter's Name, and
                    // its default stays unset when none matches.
                    String paramsType = (String) map.get("Type");
                    if ("file".equals(paramsType)){
                        String paramsName = map.get("Name").toString();
                        // globalVar is parsed again for each file-type parameter that has a Value
                        // key.
                        List<Map<String,Object>> globalVarList = JSONArray.parseObject(globalVar, ArrayList.class);
                        for (Map<String,Object> globalVarMap :globalVarList){
                            String varname = globalVarMap.get("varname").toString();
                            if (StringUtils.equals(paramsName,varname)){
                                paramsVo.setParamsDefValue(globalVarMap.get("vardef").toString());
                                break;
                            }
                        }

                    }else {
                        paramsVo.setParamsDefValue(map.get("Value").toString());
                    }
                }
                if (map.containsKey("Help")) {
                    paramsVo.setParamsHelp(map.get("Help").toString());
                }
                if (map.containsKey("Desc")) {
                    paramsVo.setParamsDesc(map.get("Desc").toString());
                }
                if (map.containsKey("Name")) {
                    paramsVo.setParamsName(map.get("Name").toString());
                }
                if (map.containsKey("Type")) {
                    paramsVo.setParamsType(map.get("Type").toString());
                }
                if (map.containsKey("IsEmpty")) {
                    String blStr = map.get("IsEmpty").toString();
                    paramsVo.setParamsRequired(blStr);
                }
                if (map.containsKey("ChildNode")) {
                    String blStr = map.get("ChildNode").toString();
                    paramsVo.setChildNode(blStr);
                }
                if (map.containsKey("ItemPos")) {
                    String blStr = map.get("ItemPos").toString();
                    paramsVo.setItemPos(blStr);
                }
                if (map.containsKey("FileExtName")) {
                    String blStr = map.get("FileExtName").toString();
                    paramsVo.setFileExtName(blStr);
                }
                list.add(paramsVo);
            }
        }
        return list;
    }

    /**
     * Encodes the text's UTF-8 bytes as standard Base64, so "ab" becomes "YWI="; blank input
     * returns the empty string.
     */
    public static String paramsBase64(String schParam) {
        Base64.Encoder encoder = Base64.getEncoder();
        String encodedText = "";
        if (StringUtils.isNotBlank(schParam)){
            // null is what is returned if the encoding step below fails.
            encodedText = null;
            try{
                encodedText = encoder.encodeToString(schParam.getBytes("utf-8"));
            }catch (UnsupportedEncodingException e) {
                log.warn("运行参数加密失败："+e.getMessage());
            }
        }
        return encodedText;
    }

    /**
     * Reverses paramsBase64 by decoding standard Base64 into UTF-8 text; input that is not valid
     * Base64 is returned unchanged, so plain parameters pass through, e.g. "a b" comes back as "a
     * b".
     */
    public static String base64ToParams(String schParam) {
        Base64.Decoder decoder = Base64.getDecoder();
        String decodedText = "";
        try{
            decodedText = new String(decoder.decode(schParam), "UTF-8");
        }catch (UnsupportedEncodingException e){
            log.warn("运行参数解密失败："+e.getMessage());
        }catch (IllegalArgumentException e){
            return schParam;
        }
        return decodedText;
    }

    /**
     * Returns the URL of the first attachment in the form's attachmentpanel control for the record
     * id, or null when the panel holds none; any further attachments are ignored.
     */
    public static String getOneAttachments(String formId,Long id) {
        List<Map<String, Object>> attachmentpanel = AttachmentServiceHelper.getAttachments(formId, id, "attachmentpanel", true);
        if (attachmentpanel.size()>0){
            String url = attachmentpanel.get(0).get("url").toString();
            log.info("获取标准应用列表，获取流程附件信息"+attachmentpanel);
            return url;
        }
        return null;
    }

}
