/*
 * Exposes two web API endpoints over RPA asset records: one reads a named asset's value and the
 * other overwrites it. Both follow the same path. An optional commtoken header resolves the
 * calling robot's org, number and type, and the org falls back to the request context's org when
 * there is no token. The asset is then loaded by ysq_asset_name, and checkAssetOrg decides access.
 * Each successful call records an entry through EsUtils.addAssetEsIndex with the robot's alias,
 * and assets of type "passwd" are stored encrypted with SecretUtil and decrypted only for the read
 * response.
 */
package ysq.rpac.rpamc.api.assetApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAssetConstant;
import ysq.rpac.rpamc.common.enums.RobotRangeEnums;
import ysq.rpac.rpamc.common.enums.RobotTypeEnums;
import ysq.rpac.rpamc.common.model.AssetVO;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.CdaAgentVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.servicehelper.AgentServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.OrgServiceHelper;
import ysq.rpac.rpamc.common.utils.EsUtils;
import ysq.rpac.rpamc.common.utils.SecretUtil;

/**
 * 提供获取/编辑变量的api
 *
 */
public class AssetInfoApiPlugin implements IBillWebApiPlugin {
    private static Log log = LogFactory.getLog(AssetInfoApiPlugin.class);


    /**
     * Full request paths compared in doCustomService; any other URL returns a "404" failure with
     * code 1.
     */
    public static final String QUERY_ASSET_URL = "/app/ysq_rpamc/getAsset";  // 查询变量
    public static final String EDIT_ASSET_URL = "/app/ysq_rpamc/editAsset";  // 编辑变量

    @Override
    public String getVersion() {
        return "2.0";
    }

    /**
     * 根据请求地址分发到对应的接口
     */
    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        String url = ctx.getRequestURL();

        switch (url) {
            case QUERY_ASSET_URL:
                return queryAsset(ctx);

            case EDIT_ASSET_URL:
                return editAsset(ctx);
            default:
                return ISearchApiResultVO.fail("404", 1);
        }
    }


    public ApiResult queryAsset(WebApiContext ctx) {
        Object commtoken = ctx.getRequestHeaders().get("commtoken");

        Long agentOrgFid=null;
        
        String agentNo=null;
        
        String agentType=null;
        // 有token时从机器人信息中获取组织、编号和类型
        if (commtoken != null && !"".equals(commtoken)) {
        	// Only reached when a token is sent, and an unknown token fails the call instead of
        	// falling back to anonymous access. Without a token, agentNo and agentType stay null,
        	// so checkAssetOrg decides by org alone.
        	CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        	if (null == agent) {
        		return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        	}
        	agentOrgFid = agent.getOrgFid();
        	agentNo = agent.getAgentNo();
        	agentType = agent.getAgentType();
        }

        // 入参获取
        Map<String, Object> data = ctx.getData();
        Object assetNameObj = data.get("assetName");  // 变量名
        Object jobNoObj = data.get("jobNo");
        Object procCodeObj = data.get("procCode");

        // The robot's org takes precedence; the request context's current org is used only when
        // there was no token.
        if (agentOrgFid == null) {
        	agentOrgFid=RequestContext.get().getOrgId();
        }
        // Only assetName is required. jobNo and procCode are optional and reach the access log as
        // null when absent.
        if(assetNameObj == null){
            return ISearchApiResultVO.fail("\u53d8\u91cf\u540d\u4e0d\u80fd\u4e3a\u7a7a", 1);
        }

        String assetName = assetNameObj.toString();
        String jobNo = jobNoObj == null ? null : jobNoObj.toString();
        String procCode = procCodeObj == null ? null : procCodeObj.toString();

        Long userId = RequestContext.get().getCurrUserId();     // 获取用户ID

        // 查询变量信息
        QFilter qFilter = new QFilter("ysq_asset_name", "=", assetName);
        
        // The lookup is by name alone, not by org; access scoping happens afterwards in
        // checkAssetOrg.
        DynamicObject assetObj = BusinessDataServiceHelper.loadSingle("ysq_rpa_asset", YsqAssetConstant.selAllFileds(),
                new QFilter[]{qFilter});

        if(assetObj == null){
            return ISearchApiResultVO.fail("\u53d8\u91cf\u4e0d\u5b58\u5728", 1);
        }
        
        // checkAssetOrg returns true to deny, so a true result ends the request here.
        if(checkAssetOrg(assetObj,agentNo,agentOrgFid)) {
        	return ISearchApiResultVO.fail("\u5f53\u524d\u673a\u5668\u4eba\u6ca1\u6709\u8bbf\u95ee\u6b64\u53d8\u91cf\u7684\u6743\u9650", 1);
        }

        // Resolves the robot's alias for the log entry, excluding studio-type agents; when no row
        // matches, the alias stays null.
        QFilter robotNoQFilter = new QFilter("ysq_agent_no", "=", agentNo);
        QFilter agentTypeFilter = new QFilter("ysq_agent_type", "!=", RobotTypeEnums.STUDIO.getCode());
        DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_agent", "ysq_agent_alias", new QFilter[] { robotNoQFilter, agentTypeFilter });
        String agentAlias = null;
        if (object != null) {
        	agentAlias=object.getString("ysq_agent_alias");
        }
        // 往es中加一条数据
        EsUtils.addAssetEsIndex(assetObj, "read", agentAlias, jobNo, procCode, userId,agentType,"");

        // 判断变量类型是否是密码，如果是则解密
        String assetValue = assetObj.getString("ysq_asset_value_tag");
        // addAssetEsIndex has already received the object before this point. Decryption happens
        // only when both the value and the type are non-blank and the type is "passwd". The
        // plaintext replaces ysq_asset_value_tag in the loaded object only, and this method never
        // saves that object.
        String assetType = assetObj.getString("ysq_asset_type");

        if(StringUtils.isNotBlank(assetValue) && StringUtils.isNotBlank(assetType)
                && StringUtils.equals(assetType, "passwd")){
            assetObj.set("ysq_asset_value_tag", SecretUtil.desDecrypt(assetValue));
        }

        // 返回正常的JSON数据
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        AssetVO assetVO = new AssetVO();
        assetVO.setAssetName(assetObj.getString("ysq_asset_name"));
        assetVO.setAssetValue(assetObj.getString("ysq_asset_value_tag"));
        assetVO.setAssetType(assetObj.getString("ysq_asset_type"));
        // Both boolean flags are returned as the strings "yes" and "no" rather than as true or
        // false.
        if (assetObj.getBoolean("ysq_is_client_edit"))
            assetVO.setIsClientEdit("yes");
        else
            assetVO.setIsClientEdit("no");

        if (assetObj.getBoolean("ysq_is_python_expr"))
            assetVO.setIsPythonExpr("yes");
        else
            assetVO.setIsPythonExpr("no");

        apiResult.setResult(assetVO);

        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }

    /**
     * Uses the same caller resolution and access check as queryAsset. It then requires
     * ysq_is_client_edit, checks the length, stores the new value and logs the change before
     * saving.
     */
    public ApiResult editAsset(WebApiContext ctx) {
        // 判断token
        // 入参获取
        Object commtoken = ctx.getRequestHeaders().get("commtoken");

        Long agentOrgFid=null;
        
        String agentNo=null;
        
        String agentType=null;
        // 有token时从机器人信息中获取组织、编号和类型
        if (commtoken != null && !"".equals(commtoken)) {
        	CdaAgentVO agent = AgentServiceHelper.checkCommonToken(commtoken.toString());
        	if (null == agent) {
        		return ISearchApiResultVO.fail(BaseVO.ROBOTNONE, 1);
        	}
        	agentOrgFid = agent.getOrgFid();
        	agentNo = agent.getAgentNo();
        	agentType = agent.getAgentType();
        }
        

        if (agentOrgFid == null) {
        	agentOrgFid=RequestContext.get().getOrgId();
        }
        AssetVO assetVO = new AssetVO();
        Map<String, Object> data = ctx.getData();
        // assetName and assetValue are read directly, while jobNo and procCode may be missing and
        // then become null through MapUtils.getString.
        assetVO.setAssetName(data.get("assetName").toString());
        assetVO.setAssetValue(data.get("assetValue").toString());
        assetVO.setJobNo(MapUtils.getString(data, "jobNo"));
        assetVO.setProcCode(MapUtils.getString(data, "procCode"));

        Long userId = RequestContext.get().getCurrUserId();     // 获取用户ID

        // 查询变量信息
        QFilter qFilter = new QFilter("ysq_asset_name", "=", assetVO.getAssetName());
        
        DynamicObject assetObj = BusinessDataServiceHelper.loadSingle("ysq_rpa_asset", YsqAssetConstant.selAllFileds(),
                new QFilter[]{qFilter});

        if(assetObj == null){
            return ISearchApiResultVO.fail("\u53d8\u91cf\u4e0d\u5b58\u5728", 1);
        }
        if(checkAssetOrg(assetObj,agentNo,agentOrgFid)) {
        	return ISearchApiResultVO.fail("\u5f53\u524d\u673a\u5668\u4eba\u6ca1\u6709\u8bbf\u95ee\u6b64\u53d8\u91cf\u7684\u6743\u9650", 1);
        }
        // 判断是否允许修改
        if(!assetObj.getBoolean("ysq_is_client_edit")){
            // The edit flag is checked after the org check, so a caller without access gets the
            // permission failure first.
            return ISearchApiResultVO.fail("\u53d8\u91cf\u4e0d\u5141\u8bb8\u4fee\u6539", 1);
        }

        // 操作日志
        String assetValue = assetObj.getString("ysq_asset_value_tag");
        // The old value is captured before the fields are overwritten, so the log text can show
        // both versions.
        StringBuilder esDetails = new StringBuilder();

        // 匿名，没有jobNo参数
        if(org.apache.commons.lang3.StringUtils.isBlank(assetVO.getJobNo())){
            // With no jobNo, the change is attributed to the current user, whose name comes from
            // the first map UserServiceHelper returns for that id.
            long currUserId = RequestContext.get().getCurrUserId();
            // 用户名
            ArrayList<Long> userIdList = new ArrayList<Long> ();
            userIdList.add(currUserId);
            List<Map<String, Object>> maps = UserServiceHelper.get(userIdList);
            String name = maps.get(0).get("name").toString();   // 当前用户名称

            esDetails.append("\u7528\u6237"+name+"\u4fee\u6539\"\u53d8\u91cf\u503c\"\u3002");
        }else {
            esDetails.append("\u4fee\u6539\"\u53d8\u91cf\u503c\"\u3002");
        }

        // Old and new values go into the log text only for non-password assets.
        if(!"passwd".equals(assetObj.getString("ysq_asset_type"))){
            esDetails.append("\u4fee\u6539\u524d\uff1a"+assetValue+";\u4fee\u6539\u540e\uff1a"+assetVO.getAssetValue());
        }

        // 判断变量类型
        if("passwd".equals(assetObj.getString("ysq_asset_type"))){
            // 密码类型，判断密码长度
            if(assetVO.getAssetValue().length()>YsqAssetConstant.LIMIT_PWD_SIZE){
                // Over-long plaintext fails here, before encryption, saving or logging. Other
                // types are checked the same way against LIMIT_TEXT_SIZE.
                log.debug("\u53d8\u91cf\u5bc6\u7801\u957f\u5ea6100\u9650\u5236");
                return ISearchApiResultVO.fail("\u53d8\u91cf\u5bc6\u7801\u957f\u5ea6100\u9650\u5236", 1);
            }
            // 密码类型，进行加密
            assetValue = SecretUtil.desEncrypt(assetVO.getAssetValue());
            // For passwords, the short field and the full field hold the same ciphertext.
            assetObj.set("ysq_asset_value", assetValue);
            assetObj.set("ysq_asset_value_tag", assetValue);
        }else {
            if(assetVO.getAssetValue().length()>YsqAssetConstant.LIMIT_TEXT_SIZE){
                log.debug("\u53d8\u91cf\u6587\u672c\u957f\u5ea64096\u9650\u5236");
                return ISearchApiResultVO.fail("\u53d8\u91cf\u6587\u672c\u957f\u5ea64096\u9650\u5236", 1);
            }

            assetValue = assetVO.getAssetValue();
            // ysq_asset_value keeps at most the first 255 characters, while ysq_asset_value_tag
            // keeps the whole text. A 300-character value stores characters 0 to 254 in the first
            // field and all 300 in the second.
            if (assetValue.length() > 255) {
            	final String substring = assetValue.substring(0, 255);
            	assetObj.set("ysq_asset_value",substring);
            }
            else {
            	assetObj.set("ysq_asset_value",assetValue);
            }
            assetObj.set("ysq_asset_value_tag", assetValue);
        }
        // Same alias lookup as in queryAsset.
        QFilter robotNoQFilter = new QFilter("ysq_agent_no", "=", agentNo);
        QFilter agentTypeFilter = new QFilter("ysq_agent_type", "!=", RobotTypeEnums.STUDIO.getCode());
        DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_agent", "ysq_agent_alias",
        		new QFilter[] { robotNoQFilter, agentTypeFilter });
        String agentAlias = null;
        if (object != null) {
        	agentAlias=object.getString("ysq_agent_alias");
        }
        // The edit is logged before the record is saved.
        EsUtils.addAssetEsIndex(assetObj, "edit", agentAlias, assetVO.getJobNo(), assetVO.getProcCode(), userId,agentType, esDetails.toString());

        SaveServiceHelper.save(new DynamicObject[]{assetObj});

        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);
        return apiResult;
    }
    
    /**
     * Returns true to deny and false to allow. Access is granted when the asset's hyphen-wrapped
     * robot list contains "-agentNo-". It is also granted when the list contains the DEPTALL code
     * and the caller's org is in getChildOrg's result for the asset org. Finally, it is granted
     * when there is no agent number and the caller's org is in that same result. Example: the list
     * "-A1--A2-" with agentNo "A2" allows access regardless of org.
     */
    private boolean checkAssetOrg(DynamicObject assetObj,String agentNo,Long robotOrgId) {
     
    	//获取当前资产可用的机器人及所属组织
    	String robotsNo = assetObj.getString("ysq_robots_no_tag");
    	DynamicObject orgObj = (DynamicObject)assetObj.get("org");
		// Property index 0 of the referenced org object is taken as the asset org id passed to
		// getChildOrg.
		Long assetOrgId = orgObj.getLong(0);
		//获取资产组织下的子组织
		List<Long> assetOrgList = OrgServiceHelper.getChildOrg(assetOrgId);
		if (StringUtils.isNotEmpty(agentNo)&&robotsNo.contains("-" + agentNo + "-")) {
			return false;
		}
		else if (robotsNo.contains(RobotRangeEnums.DEPTALL.getCode())&&robotOrgId!=null&&assetOrgList.contains(robotOrgId)){
			return false;
		}else if(StringUtils.isEmpty(agentNo)&&assetOrgId!=null&&robotOrgId!=null&&assetOrgList.contains(robotOrgId)) {
			return false;
		}else {
			return true;
		}
    }

}
