/*
 * Reads platform licence grants for the unattended robot, attended assistant, designer and
 * standard-app licence groups, and compares them with the agents and app-center records stored in
 * the database. licenseNums gathers the four counts into a LicenseVO. remainingLicCheck and
 * remainingCsLicCheck call it, so each of their calls queries the licence service again and
 * rescans the ysq_app_center table. checkStdAppLicense checks one app's licence code and writes
 * the result into the matching ysq_app_mine status. getAppCenterData parses a built-in JSON list
 * into AppCenterVO objects. Apart from the logger, no state is kept between calls.
 */
package ysq.rpac.rpamc.common.utils;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAppCenterConstant;
import ysq.rpac.rpamc.common.constant.YsqAppMineConstant;
import ysq.rpac.rpamc.common.model.AppCenterVO;
import ysq.rpac.rpamc.common.model.LicenseVO;

/**
 * 许可获取工具
 */
public class LicenseUtils {
    /**
     * Shared static logger, used by licenseNums to trace each licence check and count, and by
     * getAppCenterData for parse failures.
     */
    private static Log log = LogFactory.getLog(LicenseUtils.class);

    /**
     * 无人值守机器人许可
     */
    public static final String LICENSE_ROBOT = "RPAC_YSQ_UTR";

    /**
     * 有人值守机器人许可
     */
    public static final String LICENSE_ASSISTANTS = "RPAC_YSQ_ASR";

    /**
     * 标准机器人许可
     */
    public static final String LICENSE_COMMONROBOT = "RPAC_YSQ_CSR";

    /**
     * 设计器
     */
    public static final String LICENSE_STUDIO = "RPAC_YSQ_RPADS";

    /**
     * 标准应用
     */
    public static final String LICENSE_STD_APP = "RPAC_YSQ_STD_APP";

    /**
     * 独立无人值守标准机器人
     */
    public static final int LICENSE_ROBOT_ID = 513;

    /**
     * 有人值守标准机器人
     */
    public static final int LICENSE_ASSISTANTS_ID = 512;

    /**
     * 设计器
     */
    public static final int LICENSE_STUDIO_ID = 511;

    /**
     * 标准应用
     */
    public static final int LICENSE_STD_APP_ID = -1;

    /**
     * 标准机器人
     */
    public static final int LICENSE_COMMONROBOT_ID = -1;


    /**
     * 获取机器人、设计器及标准应用的许可数量
     *
     * @return 机器人、设计器及标准应用的许可数量
     */
    public static LicenseVO licenseNums() {
        // All four counts start at zero, so a group without a licence reports 0 rather than
        // leaving the field unset.
        LicenseVO licenseVO = new LicenseVO();
        licenseVO.setAssistants(0);
        licenseVO.setRobots(0);
        licenseVO.setStudios(0);
        licenseVO.setCsRobot(0);

        //独立无人值守标准机器人
        Boolean robotLicenseCheck = LicenseServiceHelper.checkPerformGroup(LICENSE_ROBOT).getHasLicense();
        log.info("无人值守机器人许可校验：" + robotLicenseCheck);
        // The total is read only when the group check reports a licence. The total is looked up by
        // the numeric id 513, not by the group code checked just above.
        if (robotLicenseCheck) {
            int robotNumber = LicenseServiceHelper.getTotalNumber(LICENSE_ROBOT_ID);
            log.info("无人值守机器人许可数量：" + robotNumber);
            licenseVO.setRobots(robotNumber);
        }

        //有人值守机器人许可
        Boolean assLicense = LicenseServiceHelper.checkPerformGroup(LICENSE_ASSISTANTS).getHasLicense();
        log.info("有人值守机器人许可校验：" + assLicense);
        // Same pattern for attended assistants: the group code is checked first, then the total is
        // read by id 512.
        if (assLicense) {
            int assNumber = LicenseServiceHelper.getTotalNumber(LICENSE_ASSISTANTS_ID);
            log.info("有人值守机器人许可数量：" + assNumber);
            licenseVO.setAssistants(assNumber);
        }

        //设计器许可
        Boolean stuLicense = LicenseServiceHelper.checkPerformGroup(LICENSE_STUDIO).getHasLicense();
        log.info("设计器许可校验：" + stuLicense);
        // Same pattern for the designer: the group code is checked first, then the total is read
        // by id 511.
        if (stuLicense) {
            int studioNumber = LicenseServiceHelper.getTotalNumber(LICENSE_STUDIO_ID);
            log.info("设计器许可数量：" + studioNumber);
            licenseVO.setStudios(studioNumber);
        }

        //应用许可
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_app_center", "ysq_app_permit_code", new QFilter[]{});
        // The set removes duplicate codes, so several apps sharing one permit code are counted
        // once. Example: codes A, A, B with A and B licensed gives csInt = 2.
        Set<String> licSet = new HashSet<>();
        int csInt = 0;
        if (query.size() > 0) {
            query.stream().forEach(e -> licSet.add(e.getString("ysq_app_permit_code")));
        }
        if (licSet.size() > 0) {
            for (String lic : licSet) {
                // Each distinct code costs one licence-service call, so the work grows with the
                // number of distinct codes in the app center.
                if (LicenseServiceHelper.checkPerformGroup(lic).getHasLicense()) {
                    csInt++;
                }
            }
        }
        // csRobot holds the number of distinct granted app permit codes, not a robot count read
        // from the licence service.
        licenseVO.setCsRobot(csInt);
        return licenseVO;
    }

    /**
     * 校验是否有对应的应用许可
     *
     * @param lic 许可类型码
     * @return true or false
     */
    public static boolean licneseCheck(String lic) {
        // Passes the code straight to the licence service and returns its hasLicense flag, without
        // the app-center lookup or status update done by checkStdAppLicense.
        return LicenseServiceHelper.checkPerformGroup(lic).getHasLicense();
    }

    /**
     * 校验当前已使用机器人数量是否小于安装许可机器人数量
     *
     * @param type 机器人或设计器类型
     * @return true or false
     */
    public static boolean remainingLicCheck(String type) {
        // A blank type returns false before any licence or database query is made.
        if (StringUtils.isBlank(type)) {
            return false;
        }
        //获取当前机器人及设计许可数量
        LicenseVO licenseVO = licenseNums();
        Integer assistantLics = licenseVO.getAssistants();
        Integer robotLics = licenseVO.getRobots();
        Integer studiosLics = licenseVO.getStudios();
        Integer crobotLics = licenseVO.getCsRobot();
        int robotSizeLic = 0;
        //判断许可的机器人或设计器数量
        if ("robot".equals(type)) {
            robotSizeLic = robotLics;
        } else if ("assistant".equals(type)) {
            robotSizeLic = assistantLics;
        } else if ("studio".equals(type)) {
            robotSizeLic = studiosLics;
        } else if ("standardRobot".equals(type)) {
            robotSizeLic = crobotLics;
        } else {
            return false;
        }
        //获取当前已安装的机器人或设计器数量
        QFilter qFilter = new QFilter("ysq_agent_type", "=", type);
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent", "id", new QFilter[]{qFilter});
        int robotSize = 0;
        // An empty or missing result leaves the used count at 0.
        if (CollectionUtils.isNotEmpty(query)) {
            robotSize = query.size();
        }
        //校验已安装的机器人或设计器数量
        if (robotSize < robotSizeLic) {
            return true;
        }

        return false;
    }

    /**
     * 校验是否存在已授权的标准应用
     *
     * @return true 存在  false 不存在
     */
    public static boolean remainingCsLicCheck() {
        //获取当前机器人及设计许可数量
        LicenseVO licenseVO = licenseNums();
        Integer crobotLics = licenseVO.getCsRobot();

        // True when at least one distinct app permit code is granted, as counted by licenseNums.
        if (crobotLics > 0) {
            return true;
        }
        return false;
    }

    /**
     * 校验标准应用是否有权限
     *
     * @param procCode 流程代码
     * @return true 有权限   false 无权限
     */
    public static Boolean checkStdAppLicense(String procCode) {
        QFilter procCodeFilter = new QFilter("ysq_proc_code", "=", procCode);
        // Loads the app-center record by process code. If none exists the method returns false and
        // leaves ysq_app_mine untouched.
        DynamicObject centerProc = BusinessDataServiceHelper.loadSingle("ysq_app_center",
                YsqAppCenterConstant.selAllFileds(), new QFilter[]{procCodeFilter});
        if (null == centerProc) {
            return false;
        }
        String licCode = centerProc.getString("ysq_app_permit_code");
        //校验权限
        boolean hasLic = LicenseServiceHelper.checkPerformGroup(licCode).getHasLicense();
        if (!hasLic) {
            //没有运行权限，将状态更新为：无权限
            QFilter procCodeMineFilter = new QFilter("ysq_proc_code", "=", procCode);
            // Loads the ysq_app_mine record with the same process code; status "0" marks it as
            // having no permission.
            DynamicObject mineApp = BusinessDataServiceHelper.loadSingle("ysq_app_mine",
                    YsqAppMineConstant.selAllFileds(), new QFilter[]{procCodeMineFilter});
            // Saves only when the stored status differs, which avoids a write on every check. If
            // no ysq_app_mine record exists, nothing is saved.
            if (null != mineApp && !"0".equals(mineApp.getString("ysq_lic_status"))) {
                mineApp.set("ysq_lic_status", "0");
                SaveServiceHelper.save(new DynamicObject[]{mineApp});
            }

        } else {
            //有运行权限，将状态更新为：有权限，可使用
            QFilter procCodeMineFilter = new QFilter("ysq_proc_code", "=", procCode);
            DynamicObject mineApp = BusinessDataServiceHelper.loadSingle("ysq_app_mine",
                    YsqAppMineConstant.selAllFileds(), new QFilter[]{procCodeMineFilter});
            // Mirror of the branch above: status "1" is written only when it is not already "1".
            if (null != mineApp && !"1".equals(mineApp.getString("ysq_lic_status"))) {
                mineApp.set("ysq_lic_status", "1");
                SaveServiceHelper.save(new DynamicObject[]{mineApp});
            }
        }
        // The return value is the licence result alone, whether or not a ysq_app_mine record was
        // found or updated.
        return hasLic;
    }


    /**
     * 获取当前机器人或设计器已使用的数量
     *
     * @param type 机器人类型或设计器
     * @return int 数量
     */
    public static Integer getUsedLicNums(String type) {
        // Unlike remainingLicCheck, a blank type throws KDException instead of returning false.
        if (StringUtils.isBlank(type)) {
            throw new KDException("机器人类型为空");
        }
        Integer robotSize = 0;
        //校验机器人或设计器类型
        if ("robot".equals(type) || "assistant".equals(type) || "studio".equals(type) || "standardRobot".equals(type)) {
            //获取当前已安装的机器人或设计器数量
            QFilter qFilter = new QFilter("ysq_agent_type", "=", type);
            // Counts agent records of this type with the same query remainingLicCheck uses, so
            // both methods agree on the used count.
            DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_agent", "id", new QFilter[]{qFilter});
            if (CollectionUtils.isNotEmpty(query)) {
                robotSize = query.size();
            }
        } else {
            throw new KDException("机器人类型不正确");
        }
        return robotSize;
    }

    /**
     * 获取应用中心数据
     * @return 数据
     */
    public static List<AppCenterVO> getAppCenterData() {
        List<AppCenterVO> appCenterVOS = null;
        try {
            // Fixed JSON array of two app entries, each with a version list. The ysqAppUseHelper
            // value of the second entry is an escaped JSON document held as a string, so it
            // reaches AppCenterVO as plain text, not as nested objects.
            String json = "[{\n" +
                    "\t\t\"ysqAppName\": \"中国建设银行电子回单下载机器人(Win10+IE版)\",\n" +
                    "\t\t\"ysqDevComCode\": \"ysq\",\n" +
                    "\t\t\"ysqDevComName\": \"示例科技集团\",\n" +
                    "\t\t\"ysqLaunchDate\": \"2022-09-16 17:42:13\",\n" +
                    "\t\t\"ysqUpdateDate\": \"2022-09-16 17:42:13\",\n" +
                    "\t\t\"ysqLastVersion\": \"1.0.0.0\",\n" +
                    "\t\t\"ysqAppPrice\": 0.00,\n" +
                    "\t\t\"ysqAppOpenSource\": \"no\",\n" +
                    "\t\t\"ysqAppSpecial\": \"no\",\n" +
                    "\t\t\"ysqAppExplain\": \"本款机器人为中国建设银行的电子回单下载流程机器人，适用于未开通中国建设银行银企直联但开通了企业网银的企业用户。\",\n" +
                    "\t\t\"ysqAppLabel\": \"星空旗舰版\",\n" +
                    "\t\t\"ysqAppInvolveSys\": \"IE浏览器,WINDOWS10操作系统\",\n" +
                    "\t\t\"ysqAppUseHelper\": \"{}\",\n" +
                    "\t\t\"ysqProcCode\": \"ysq_bank_download_receipt_ccb\",\n" +
                    "\t\t\"ysqAppProductType\": \"3\",\n" +
                    "\t\t\"ysqAppPermitCode\": \"\",\n" +
                    "\t\t\"ysqAppReserve\": \"\",\n" +
                    "\t\t\"ysqAppGroupNumber\": \"\",\n" +
                    "\t\t\"ysqAppCenterVerList\": [{\n" +
                    "\t\t\t\"ysqAppVerCode\": \"1.0.0.0001\",\n" +
                    "\t\t\t\"ysqAppUpdateDate\": \"2022-09-18 17:24:59\",\n" +
                    "\t\t\t\"ysqAppUpdateContent\": \"第2次\",\n" +
                    "\t\t\t\"ysqAppLink\": \"\"\n" +
                    "\t\t}, {\n" +
                    "\t\t\t\"ysqAppVerCode\": \"1.0.0.0000\",\n" +
                    "\t\t\t\"ysqAppUpdateDate\": \"2022-09-17 17:24:59\",\n" +
                    "\t\t\t\"ysqAppUpdateContent\": \"第1次\",\n" +
                    "\t\t\t\"ysqAppLink\": \"\"\n" +
                    "\t\t}]\n" +
                    "\t},\n" +
                    "\t{\n" +
                    "\t\t\"ysqAppName\": \"招商银行银行电子回单下载机器人(Win10+IE版)\",\n" +
                    "\t\t\"ysqDevComCode\": \"ysq\",\n" +
                    "\t\t\"ysqDevComName\": \"示例科技集团\",\n" +
                    "\t\t\"ysqLaunchDate\": \"2022-09-16 17:42:13\",\n" +
                    "\t\t\"ysqUpdateDate\": \"2022-09-16 17:42:13\",\n" +
                    "\t\t\"ysqLastVersion\": \"1.0.0.0\",\n" +
                    "\t\t\"ysqAppPrice\": 0.00,\n" +
                    "\t\t\"ysqAppOpenSource\": \"no\",\n" +
                    "\t\t\"ysqAppSpecial\": \"no\",\n" +
                    "\t\t\"ysqAppExplain\": \"本款机器人为招商银行的电子回单下载流程机器人，适用于未开通招商银行银企直联但开通了企业网银的企业用户。\",\n" +
                    "\t\t\"ysqAppLabel\": \"星空旗舰版\",\n" +
                    "\t\t\"ysqAppInvolveSys\": \"IE浏览器,WINDOWS10操作系统\",\n" +
                    "\t\t\"ysqAppUseHelper\": \"{\\n" +
                    "\t\t\\\"appCharacter\\\": {\\n" +
                    "\t\t\t\\\"main\\\": [\\n" +
                    "\t\t\t\t\\\"• 支持多账号电子回单下载*\\\",\\n" +
                    "\t\t\t\t\\\"• 支持自定义查询日期模式\\\",\\n" +
                    "\t\t\t\t\\\"• 自动解析用户传入的网银登录配置信息\\\",\\n" +
                    "\t\t\t\t\\\"• 下载的电子回单进行拆分成独立的文件，并识别形成EXCEL关联文件，方便进行后续的凭证附件关联\\\"\\n" +
                    "\t\t\t],\\n" +
                    "\t\t\t\\\"note\\\": [\\n" +
                    "\t\t\t\t\\\"若需要多银行多账号网银流水下载，请联系销售。支持USB-HUB配置,适用于多U-KEY情形。若需要USB-HUB，请联系销售。\\\"\\n" +
                    "\t\t\t]\\n" +
                    "\t\t},\\n" +
                    "\t\t\\\"appScope\\\": [\\n" +
                    "\t\t\t\\\"• 开通了银行企业网银的客户\\\",\\n" +
                    "\t\t\t\\\"• 需要运行在Win10 ＋ IE浏览器的环境中\\\",\\n" +
                    "\t\t\t\\\"• 上述环境已安装了对应的银行安全插件和相关的网银U-KEY驱动\\\",\\n" +
                    "\t\t\t\\\"• 最后成果物:1)电子回单文件 2）EXCEL关联文件\\\",\\n" +
                    "\t\t\t\\\"\t• 电子回单文件可供用户打印作为凭证附件，也可结合后续的机器人将附件传入电子系统中。\\\",\\n" +
                    "\t\t\t\\\"\t• EXCEL关联文件结合后续的回单关联机器人辅助用户整理记账凭证和原始凭证。\\\"\\n" +
                    "\t\t],\\n" +
                    "\t\t\\\"appMore\\\": {\\n" +
                    "\t\t\t\\\"name\\\": \\\"招商银行银行电子回单下载机器人(Win10+IE版)\\\",\\n" +
                    "\t\t\t\\\"href\\\": \\\"http://www.baidu.com\\\"\\n" +
                    "\t\t}\\n" +
                    "\t}\\n" +
                    "\t\",\n" +
                    "\t\"ysqProcCode\": \"ysq_bank_download_receipt_cmb\",\n" +
                    "\t\"ysqAppProductType\": \"3\",\n" +
                    "\t\"ysqAppPermitCode\": \"\",\n" +
                    "\t\"ysqAppReserve\": \"\",\n" +
                    "\t\"ysqAppGroupNumber\": \"\",\n" +
                    "\t\"ysqAppCenterVerList\": [{\n" +
                    "\t\t\"ysqAppVerCode\": \"1.0.0.0001\",\n" +
                    "\t\t\"ysqAppUpdateDate\": \"2022-09-18 17:24:59\",\n" +
                    "\t\t\"ysqAppUpdateContent\": \"第2次\",\n" +
                    "\t\t\"ysqAppLink\": \"\"\n" +
                    "\t}, {\n" +
                    "\t\t\"ysqAppVerCode\": \"1.0.0.0000\",\n" +
                    "\t\t\"ysqAppUpdateDate\": \"2022-09-17 17:24:59\",\n" +
                    "\t\t\"ysqAppUpdateContent\": \"第1次\",\n" +
                    "\t\t\"ysqAppLink\": \"\"\n" +
                    "\t}]\n" +
                    "}]";
            // fastjson maps each JSON key onto the AppCenterVO property of the same name and
            // builds one object per array element.
            appCenterVOS = JSON.parseArray(json, AppCenterVO.class);
        } catch (Exception exception) {
            // Any parse error is caught and logged at debug level only, so it does not appear at
            // the default info level.
            log.debug("获取最新应用信息失败", exception.getMessage());
        }
        // When parsing fails the method returns null, not an empty list, so callers must check for
        // null.
        return appCenterVOS;
    }
}
