/*
 * Rewrites a JSON list of parameters for a job or a process schedule. Each file-type entry whose
 * value contains "/temp" is copied from temporary storage into the file service. Its value is
 * replaced by the stored path, and the file is registered as the record's attachment under the
 * entry's Name. The list is then serialized again and passed through
 * IsearchFileUtils.paramsBase64, which also happens when the input is blank. The two methods
 * differ only in the entity they attach to and in the schedule method logging before it rethrows a
 * failed copy.
 */
package ysq.rpac.rpamc.common.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.KdPageUtils;

/**
 * 参数解析帮助类
 */
public class ParamServiceHelper {

    private static Log log = LogFactory.getLog(ParamServiceHelper.class);

    public static String getJobParamFile(String param,Long jobId) throws Exception{

        // A blank param skips parsing and goes to paramsBase64 as it is.
        if(StringUtils.isNotBlank(param)){
            //参数转列表对象
            List<Map<String,Object>> dataList = (List) JSONArray.parseObject(param, ArrayList.class);
            for(Map<String,Object> paramsVo : dataList){
                //参数为文件类型，且其值含有/temp
                if("file".equals(paramsVo.get("Type")) && null != paramsVo.get("Value") && paramsVo.get("Value").toString().contains("/temp")){
                    List<Map<String,Object>> files = new ArrayList<>();
                    //保存附件，并返回附件相对路径
                    String filePath = AttachmentServiceHelper.saveTempToFileService(paramsVo.get("Value").toString(), "ysq_rpamc","ysq_rpa_job",jobId,paramsVo.get("FileExtName").toString());
                    //构建附件信息列表
                    Map<String,Object> filePathMap = new HashMap<>();
                    filePathMap.put("url",filePath);
                    filePathMap.put("name",paramsVo.get("FileExtName").toString());
                    // The size entry is the fixed value 1000 whatever the file is.
                    filePathMap.put("size",1000);
                    filePathMap.put("uid", KdPageUtils.generateFileUID());
                    files.add(filePathMap);
                    // The entry is changed in place, so the list serialized after the loop carries
                    // the stored path instead of the temporary link.
                    paramsVo.put("Value",filePath);
                    //获取数据原有记录，如果存在，先删除
                    List<Map<String,Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_rpa_job",jobId,paramsVo.get("Name").toString());
                    if(attachments.size() > 0){
                        AttachmentServiceHelper.remove("ysq_rpa_job",jobId,attachments.get(0).get("uid"));
                    }
                    //保存附件数据
                    AttachmentServiceHelper.upload("ysq_rpa_job",jobId,paramsVo.get("Name").toString(),files);
                }
            }
            // Every entry is serialized again, including those left untouched.
            param = JSON.toJSONString(dataList);
        }
        return IsearchFileUtils.paramsBase64(param);
    }

    /**
     * Follows the same steps as getJobParamFile, but attaches files to ysq_process_schedule
     * records.
     */
    public static String getSchParamFile(String param,Long schId) throws Exception{

        if(StringUtils.isNotBlank(param)){
            //参数转列表对象
            List<Map<String,Object>> dataList = (List) JSONArray.parseObject(param, ArrayList.class);
            for(Map<String,Object> paramsVo : dataList){
                //参数为文件类型，且其值含有/temp
                if("file".equals(paramsVo.get("Type")) && null != paramsVo.get("Value") && paramsVo.get("Value").toString().contains("/temp")){
                    List<Map<String,Object>> files = new ArrayList<>();
                    // A failure while copying or building the entry is logged as an expired
                    // temporary link and rethrown, so nothing is removed or uploaded for that
                    // entry and the whole call ends.
                    try {
                        //保存附件，并返回附件相对路径
                        String filePath = AttachmentServiceHelper.saveTempToFileService(paramsVo.get("Value").toString(), "ysq_rpamc","ysq_process_schedule",schId,paramsVo.get("FileExtName").toString());
                        //构建附件信息列表
                        Map<String,Object> filePathMap = new HashMap<>();
                        filePathMap.put("url",filePath);
                        filePathMap.put("name",paramsVo.get("FileExtName").toString());
                        filePathMap.put("size",1000);
                        filePathMap.put("uid", KdPageUtils.generateFileUID());
                        files.add(filePathMap);
                        paramsVo.put("Value",filePath);
                    }catch (Exception e){
                        log.info("临时文件链接过期。");
                        throw e;
                    }
                    //获取数据原有记录，如果存在，先删除
                    List<Map<String,Object>> attachments = AttachmentServiceHelper.getAttachments("ysq_process_schedule",schId,paramsVo.get("Name").toString());
                    if(attachments.size() > 0){
                        AttachmentServiceHelper.remove("ysq_process_schedule",schId,attachments.get(0).get("uid"));
                    }
                    //保存附件数据
                    AttachmentServiceHelper.upload("ysq_process_schedule",schId,paramsVo.get("Name").toString(),files);
                }
            }
            param = JSON.toJSONString(dataList);
        }
        return IsearchFileUtils.paramsBase64(param);
    }
}
