/*
 * Talks to a resource cloud whose connection details come from the platform's resource client
 * record. getSourceInfo flattens that record into a string map with keys such as "server_url",
 * "publickey" and "number", and every request method starts from it. getProcessList, getAllEdition
 * and getEditionIpkgFileUrl each fill the same header through getHeader. They then sign the JSON
 * body through getSignature, using a fresh UUID nonce and a second-precision timestamp, and POST
 * to a path appended to server_url. getFileInputStream instead chains an app-token call and a
 * login call before opening the ipkg download URL with the resulting access token. startSchedule
 * uses a system config flag so that its enabling work and one AppUpdateTask run happen only while
 * the flag is false.
 */
package ysq.rpac.rpamc.common.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.util.ResourceClientUtil;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqSysConfigConstant;
import ysq.rpac.rpamc.common.task.AppUpdateTask;

/**
 * All members are static; no instance state is kept, and each call re-reads the client record.
 */
public class Source2AppServiceHelper {
    private static Log log = LogFactory.getLog(Source2AppServiceHelper.class);

    private static String HmacSHA256 = "HmacSHA256";
    /**
     * These relative paths have no leading slash because getSourceInfo guarantees that server_url
     * ends with '/'.
     */
    private static String getAppList = "kapi/v2/kdec/kdec_rpac_resource/basic/getAppList";
    private static String getAllEdition = "kapi/v2/kdec/kdec_rpac_resource/basic/getAllEdition";
    private static String getEditionIpkgFileUrl = "kapi/v2/kdec/kdec_rpac_resource/basic/getEditionIpkgFileUrl";
    /**
     * These two paths are used only by getFileInputStream. The first returns an app token, and the
     * login path exchanges that for an access token.
     */
    private static String getAppToken = "api/getAppToken.do";
    private static String getAccessToken = "api/login.do";

    /**
     * This throws OpenApiException with Data_NotFound and a localized message when no client
     * record exists, so it never returns null to getSourceInfo.
     */
    private static ThirdAppApplyDto getResourceClientInfo() {
        log.info("----------------获取thirdAppApplyDto---start------------------");
        ThirdAppApplyDto thirdAppApplyDto = ResourceClientUtil.findResourceClientInfo();
        log.info("----------------获取thirdAppApplyDto----end-----------------");
        if (thirdAppApplyDto == null) {
            log.info("获取thirdAppApplyDto失败");
            throw new OpenApiException(
                    ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString(
                            "云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                            "OpenApiCloudUpdatePlugin_4",
                            "bos-open-formplugin",
                            new Object[0]),
                    new Object[0]);
        }
        return thirdAppApplyDto;
    }

    /**
     * Copies the client record's fields into a new map. Values may be null, since HashMap accepts
     * null values. The key "server_url" is present only when the target URL is non-blank.
     */
    public static Map<String, String> getSourceInfo(){
        ThirdAppApplyDto resourceClientInfo = getResourceClientInfo();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("number",resourceClientInfo.getThirdcode());
        hashMap.put("name",resourceClientInfo.getName());
        hashMap.put("publickey",resourceClientInfo.getPublickey());
        hashMap.put("accesstoken",resourceClientInfo.getAccesstoken());
        hashMap.put("status",resourceClientInfo.getBillstatus());
        hashMap.put("fileserver",resourceClientInfo.getFileserver());
        hashMap.put("server_accountid",resourceClientInfo.getTargetaccountid());
        hashMap.put("phone",resourceClientInfo.getPhone());
        String targeturl = resourceClientInfo.getTargeturl();
        if(StringUtils.isNotBlank(targeturl)){
            char c = targeturl.charAt(targeturl.length()-1);
            if(c!='/'){
               targeturl+="/";
            }
            hashMap.put("server_url",targeturl);
        }
        hashMap.put("tenantid",resourceClientInfo.getTenantid());
        hashMap.put("accountid",resourceClientInfo.getAccountid());
        return hashMap;
    }

    /*
     * 先获取appToken，再登录获取accessToken，最后携带accessToken请求ipkg文件流
     */
    public static InputStream getFileInputStream(String ipkgFileUrl){
        Map<String, String> apply = getSourceInfo();
        if(MapUtils.isEmpty(apply))return null;

        InputStream inputStream = null;
        try {
            String appTokenUrl = apply.get("server_url") + getAppToken;
            log.info("获取AppToken的URL"+appTokenUrl);
            Map<String,String> header = new HashMap<>();
            // The same header map serves both token calls.
            header.put("Content-Type","text/plain");
            header.put("Accept","*/*");
            header.put("Accept-Encoding","gzip, deflate, br");
            header.put("Connection","keep-alive");
            Map<String,Object> appTokenReqBody = new HashMap<>();
            appTokenReqBody.put("appId",apply.get("number"));
            // The app secret sent here is the client record's access token field, keyed
            // "accesstoken" in the map.
            appTokenReqBody.put("appSecret",apply.get("accesstoken"));
            appTokenReqBody.put("accountId",apply.get("server_accountid"));
            appTokenReqBody.put("language","zh_CN");
            // fastjson turns the map into a JSONObject, and toString yields the JSON text used as
            // the POST body.
            JSONObject appTokenBodyJsonObj = (JSONObject) JSON.toJSON(appTokenReqBody);
            String appTokenParams = appTokenBodyJsonObj.toString();
            String appTokenResponse = HttpClientOpenUtils.postjson(appTokenUrl, header, appTokenParams);
            // Each step returns null on a blank response or a false status, so null from this
            // method means some step of the chain failed.
            if(StringUtils.isBlank(appTokenResponse))return null;
            JSONObject appTokenJSONObj = JSON.parseObject(appTokenResponse);
            Boolean status = appTokenJSONObj.getBoolean("status");
            // A response without a status field makes unboxing throw, and the catch below then
            // yields a null return.
            if(!status)return null;
            JSONObject appTokenData = appTokenJSONObj.getJSONObject("data");
            String appToken = appTokenData.getString("app_token");
            String accessTokenUrl = apply.get("server_url") + getAccessToken;
            log.info("获取AppToken的URL"+accessTokenUrl);
            Map<String,Object> accessBody = new HashMap<>();
            accessBody.put("user",apply.get("number"));
            accessBody.put("usertype","UserName");
            // The app token from the first call is what authorizes this login as the app's number
            // with usertype UserName.
            accessBody.put("apptoken",appToken);
            accessBody.put("accountId",apply.get("server_accountid"));
            accessBody.put("logintype","2");
            JSONObject accessObj = (JSONObject) JSON.toJSON(accessBody);
            String accessParams = accessObj.toString();
            String accessTokenResponse = HttpClientOpenUtils.postjson(accessTokenUrl, header, accessParams);
            if(StringUtils.isBlank(accessTokenResponse))return null;
            JSONObject accessTokenJSONObj = JSON.parseObject(accessTokenResponse);
            Boolean accessTokenRespStatus = accessTokenJSONObj.getBoolean("status");
            if(!accessTokenRespStatus)return null;
            JSONObject accessTokenData = accessTokenJSONObj.getJSONObject("data");
            String accessToken = accessTokenData.getString("access_token");

            log.info("携带accessToken请求ipkg地址"+ipkgFileUrl);
            // The token is appended with '&', so ipkgFileUrl must already carry a query string.
            URL path = new URL(ipkgFileUrl+"&access_token="+accessToken);
            HttpURLConnection conn = (HttpURLConnection) path.openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            conn.setRequestProperty("User-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // getInputStream sends the request and returns the body stream still open. The caller
            // owns the stream and must read and close it.
            inputStream = conn.getInputStream();
            // available() counts only the bytes readable without blocking, not the full file size.
            log.info("请求Ipkg后拿到的流的大小："+ inputStream.available());
        }catch (Exception e){
            // After any exception, inputStream is still null unless the connection had already
            // produced a stream.
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * Builds the header, serializes the body and signs that exact text, then adds the signature
     * header. The body must not be re-serialized after signing. The parameter peimitCode is sent
     * under the key "peimitCode" as it stands.
     */
    public static List<Map> getProcessList(@NotNull String peimitCode, @NotNull String permitGroupId,@NotNull String productType){
        Map<String, String> apply = getSourceInfo();
        if(apply == null)return null;
        List<Map> result = new ArrayList<>();
        Map<String,String> header = new HashMap<>();
        Map<String,Object> body = new HashMap<>();
        // The nonce and timestamp go into both the header and the signature, so the server can
        // recompute the signature from what it receives.
        String signatureNonce = UUID.randomUUID().toString();
        log.info("signatureNonce："+signatureNonce);
        String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());
        log.info("timestamp："+timestamp);
        getHeader(header, apply,signatureNonce,timestamp);
        body.put("peimitCode",peimitCode);
        body.put("permitGroupId",permitGroupId);
        body.put("productType",productType);
        JSONObject object = (JSONObject)JSON.toJSON(body);
        String params = object.toString();
        // The client record's publickey is passed as the key argument of getSignature.
        String signature = getSignature(apply, apply.get("publickey"), params, timestamp,signatureNonce);
        header.put("signature", signature);
        log.info("signature："+signature);
        String response = "";
        try{
            String url = apply.get("server_url") + getAppList;
            log.info("资源云请求地址"+url);
            log.info("资源云请求头"+header);
            log.info("资源云请求体"+params);
            response = HttpClientOpenUtils.postjson(url,  header, params);
            log.info("getProcessList请求返回response"+response);
            if(response != null){
                JSONObject resultObj = JSON.parseObject(response);
                // The "data" array becomes a list of maps. A response without "data" throws, the
                // catch logs the error, and the empty list is returned.
                result = resultObj.getJSONArray("data").toJavaList(Map.class);
            }
            return result;
        } catch (Exception e) {
            // Only the message is logged, and the caller receives the empty list created above.
            log.error(e.getMessage());
        }
        return result;
    }

    /**
     * Follows the same header, sign and POST sequence as getProcessList, with the body {"id": id}.
     */
    public static List<Map> getAllEdition(@NotNull long id){

        Map<String, String> apply = getSourceInfo();
        if(apply == null)return null;
        List<Map> result = new ArrayList<>();
        Map<String,String> header = new HashMap<>();
        Map<String,Object> body = new HashMap<>();
        String signatureNonce = UUID.randomUUID().toString();
        String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());
        getHeader(header, apply, signatureNonce, timestamp);
        body.put("id",id);
        JSONObject object = (JSONObject)JSON.toJSON(body);
        String params = object.toString();

        String signature = getSignature(apply, apply.get("publickey"), params, timestamp,signatureNonce);
        header.put("signature", signature);

        String response = "";
        try{
            String url = apply.get("server_url") + getAllEdition;
            log.info("资源云应用版本请求id"+id);
            log.info("资源云应用版本请求地址"+url);
            log.info("资源云应用版本请求头"+header);
            log.info("资源云应用版本请求体"+params);
            response =  HttpClientOpenUtils.postjson(url,  header, params);
            log.info("资源云应用版本请求结果"+response);
            if(response != null){
                JSONObject resultObj = JSON.parseObject(response);
                // A missing "data" array likewise ends in the catch and an empty list.
                result = resultObj.getJSONArray("data").toJavaList(Map.class);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return result;
    }

    /**
     * Signs and sends {"appId", "editionId"} the same way. The result is "" if the request fails,
     * and null if the response has no "data" field.
     */
    public static String getEditionIpkgFileUrl(@NotNull long appId, @NotNull long editionId){
        Map<String, String> apply = getSourceInfo();
        if(apply == null)return null;
        String result = "";
        Map<String,String> header = new HashMap<>();
        Map<String,Object> body = new HashMap<>();
        String signatureNonce = UUID.randomUUID().toString();
        String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());
        getHeader(header, apply, signatureNonce, timestamp);
        body.put("appId",appId);
        body.put("editionId",editionId);
        JSONObject object = (JSONObject)JSON.toJSON(body);
        String params = object.toString();
        String signature = getSignature(apply, apply.get("publickey"), params, timestamp,signatureNonce);
        header.put("signature", signature);
        String response = "";
        try{
            String url = apply.get("server_url") + getEditionIpkgFileUrl;
            log.info("资源云ipkg文件请求appId" +appId+"editionId" + editionId);
            log.info("资源云ipkg文件请求地址"+url);
            response = HttpClientOpenUtils.postjson(url, header, params);
            log.info("资源云ipkg文件请求结果"+response);
            if(response != null){
                JSONObject resultObj = JSON.parseObject(response);
                // getString returns the text form of "data" whatever its JSON type.
                result = resultObj.getString("data");
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return result;
    }

    /**
     * Fills the caller's map in place. appId and user both carry the client's number, and
     * accountId carries "server_accountid".
     */
    private static void getHeader(Map<String, String> header, Map<String, String> apply,String signatureNonce,String timestamp) {
        // 请求数据组装
        header.put("appId", apply.get("number"));
        header.put("timestamp", timestamp);
        header.put("signatureNonce", signatureNonce);
        header.put("user",apply.get("number"));
        header.put("usertype","UserName");
        header.put("accountId",apply.get("server_accountid"));

        // The JSON content type matches the fastjson body sent by each caller.
        header.put("Content-Type","application/json");
        header.put("Accept","*/*");
        header.put("Connection", "Keep-Alive");// 维持长连接
        header.put("User-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
    }

    /**
     * The parameter named signature holds the signing key, which callers pass as the publickey
     * value.
     */
    private static String getSignature(Map<String, String> apply, String signature, String content,String timestamp,String uuid) {
        SignInfoDto signInfo = new SignInfoDto();
        // 内容
        signInfo.setContent(content);

        // 时间戳
        signInfo.setDateTime(timestamp);

        // uuid
        signInfo.setSignatureNonce(uuid);

        // 加密类型
        signInfo.setAuthType("2");

        // 第三方应用编码
        signInfo.setThirdAppNumber("RPA_APP");

        // 账套编码
        signInfo.setAccountId(apply.get("accountid"));
        ApiSecurityService apiSecurityService = ApiSecurityFactory.getApiSecurityService();
        // SHA-256 signing is done by the platform's ApiSecurityService over the content,
        // timestamp, nonce, auth type, app number and account.
        String encyptString = apiSecurityService.signingBySha256(signature, signInfo);
        return encyptString;
    }

    public static void startSchedule(){
        QFilter statusFilter = new QFilter("ysq_key", "=", "app_synchronize");
        // The config row keyed "app_synchronize" holds the flag in ysq_value.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ysq_sys_config", YsqSysConfigConstant.selAllFileds(), new QFilter[]{statusFilter});
        if(config.getBoolean("ysq_value")==false)//未启动
        {
        	ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);

            String ids="2YAHW11H34LR";
            String jobIds ="2YAE7Y8O=8VF";

            // Both id strings are split on commas, so each can list several ids; each currently
            // holds one.
            String[] idList = ids.split(",");
    		String[] jobIdList = jobIds.split(",");
    		for(String id:idList) {
    			scheduleManager.enableSchedule(id);
    		}
    		for(String id:jobIdList) {
    			scheduleManager.enableJob(id);
    		}

            //更改状态
        	config.set("ysq_value", "true");
            // The flag is saved before the task runs, so later calls skip enabling. AppUpdateTask
            // then runs once, synchronously, inside this call.
            SaveServiceHelper.save(new DynamicObject[]{config});
            new AppUpdateTask().doTask();
        }
    }

}
