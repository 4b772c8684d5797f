/*
 * Tells a robot whether its version matches the platform version. versionActivated compares the
 * trimmed version parameter with the platform version held in the method. It returns a result map
 * with one "activated" flag, plus code -1 and a message for a missing parameter or a mismatch, or
 * code 0 on a match. Every outcome is wrapped with CustomApiResult.success, so callers must read
 * the inner code and flag rather than the outer status. findConfigByVersion loads one
 * ysq_sys_config record by its ysq_key.
 */
package ysq.rpac.rpamc.controller.config;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqSysConfigConstant;
import ysq.rpac.rpamc.common.model.ISearchCustomApiResultVO;

@ApiController(value = "/ver", desc = "服务器版本校验")
public class VersionController {

    /**
     * Config key for the platform version; it is also quoted inside ERROR_DB.
     */
    private static final String PLATFORM_VERSION_KEY = "ysq_platform_version";
    private static Log log = LogFactory.getLog(VersionController.class);
    private static final String ERROR_VER_PARAM = "ver参数不能为空";
    private static final String ERROR_DB = "平台预置version失败,key为" + PLATFORM_VERSION_KEY;


    @ApiGetMapping(value = "/ver/activated", desc = "平台版本校验")
    public CustomApiResult<ISearchCustomApiResultVO> versionActivated(@ApiParam("机器人版本")String version) {
        // A single map is shared by all branches, and each branch puts exactly one "activated"
        // entry before returning.
        Map<String,Boolean> res = new HashMap<>();
        // Only null or "" fail here; a whitespace-only value such as "  " passes, trims to "" and
        // then fails the comparison below as a mismatch.
        if (version == null || version.isEmpty()) {
            ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
            res.put("activated", false);
            result.setResult(res);
            result.setCode(-1);
            result.setMsg(ERROR_VER_PARAM);
            return CustomApiResult.success(result);
        }
        // Requests are matched against this literal, so supporting another platform version means
        // changing it here.
        String platformVersion="2023.3.2.0";
        if (platformVersion == null || platformVersion.isEmpty()) {
            ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
            res.put("activated", false);
            result.setResult(res);
            result.setCode(-1);
            result.setMsg(ERROR_DB);
            return CustomApiResult.success(result);
        }

        // The comparison is exact and case-sensitive after both sides are trimmed: " 2023.3.2.0 "
        // matches, "2023.3.2" does not.
        if (!version.trim().equals(platformVersion.trim())) {
            ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
            res.put("activated", false);
            result.setResult(res);
            result.setCode(-1);
            result.setMsg("版本不一致");
            return CustomApiResult.success(result);
        }
        ISearchCustomApiResultVO result = new ISearchCustomApiResultVO();
        res.put("activated", true);
        result.setResult(res);
        result.setCode(0);
        result.setMsg("ver与平台版本一致");
        return CustomApiResult.success(result);
    }

    /**
     * Filters ysq_sys_config on ysq_key equal to key, selects the fields listed by
     * YsqSysConfigConstant, and returns whatever loadSingle returns.
     */
    private DynamicObject findConfigByVersion(String key) {
        QFilter keyFilter = new QFilter("ysq_key",
                "=", key);
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ysq_sys_config",
                YsqSysConfigConstant.selAllFileds(), new QFilter[]{keyFilter});
        return config;
    }
}
