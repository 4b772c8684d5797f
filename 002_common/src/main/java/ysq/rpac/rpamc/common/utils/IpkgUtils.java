/*
 * Validates the metadata of an ipkg package, read into a map with nested proAppInfos and
 * proAppExteInfos maps. checkIpkgIsIntact checks that the top-level fields and both nested maps
 * are present and filled. checkNoOpenIpkg runs three checks in order, stopping at the first
 * failure: the signature through LicenseVerifier, main.py size against the expected size within a
 * 2% tolerance, and the completeness of the extension info. Both public methods return a map with
 * a boolean "result" and a Chinese "message" naming the first failing check.
 */
package ysq.rpac.rpamc.common.utils;

import com.isearch.license.verifier.LicenseVerifier;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.model.dto.SignInfosDTO;

/**
 * ipkg包校验类
 */
public class IpkgUtils {

    private static Log log = LogFactory.getLog(IpkgUtils.class);

    /**
     * String.valueOf turns a missing key into the text "null", so the checks reject this literal
     * as well as blank values.
     */
    private static final String NULL = "null";

    /**
     * main.py文件大小误差
     */
    private static final double DIFFLIMIT = 0.02;

    /**
     * 校验ipkg包是否完整
     *
     * @param ipkgInfomap
     * @return
     */
    public static Map<String, Object> checkIpkgIsIntact(Map<String, Object> ipkgInfomap) {

        // The checks run in a fixed order and the first failure decides the message: proName,
        // proVersion, proChange, proStudio, mainPySize, proAppInfos, then proAppExteInfos.
        HashMap<String, Object> resultMap = new HashMap<>();

        String proName = String.valueOf(ipkgInfomap.get("proName"));
        String proVersion = String.valueOf(ipkgInfomap.get("proVersion"));
        String proChange = String.valueOf(ipkgInfomap.get("proChange"));
        String proStudio = String.valueOf(ipkgInfomap.get("proStudio"));
        // MapUtils.getMap gives null when the key is missing or its value is not a Map, and the
        // null checks below catch that case.
        Map<String, Object> proAppInfosmap = MapUtils.getMap(ipkgInfomap, "proAppInfos");
        Map<String, Object> proAppExteInfosmap = MapUtils.getMap(ipkgInfomap, "proAppExteInfos");


        if (StringUtils.isBlank(proName) || StringUtils.equals(NULL, proName)) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包中缺失proName字段");
            return resultMap;
        }
        if (StringUtils.isBlank(proVersion) || StringUtils.equals(NULL, proVersion)) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包中缺失proVersion字段");
            return resultMap;
        }

        if (StringUtils.isBlank(proChange) || StringUtils.equals(NULL, proChange)) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包中缺失proChange字段");
            return resultMap;
        }

        if (StringUtils.isBlank(proStudio) || StringUtils.equals(NULL, proStudio)) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包中缺失proStudio字段");
            return resultMap;
        }

        // Only the presence of the mainPySize key is checked here; its value is not.
        if (!ipkgInfomap.containsKey("mainPySize")) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包中缺失Main.py文件");
            return resultMap;
        }

        // Every listed proAppInfos key must be present and its value must not be blank as a
        // string.
        if (proAppInfosmap == null || proAppInfosmap.isEmpty() ||
                !proAppInfosmap.containsKey("appType") || StringUtils.isBlank(MapUtils.getString(proAppInfosmap, "appType")) ||
                !proAppInfosmap.containsKey("devComCode") || StringUtils.isBlank(MapUtils.getString(proAppInfosmap, "devComCode")) ||
                !proAppInfosmap.containsKey("appSn") || StringUtils.isBlank(MapUtils.getString(proAppInfosmap, "appSn")) ||
                !proAppInfosmap.containsKey("isOpenSource") || StringUtils.isBlank(MapUtils.getString(proAppInfosmap, "isOpenSource")) ||
                !proAppInfosmap.containsKey("fileSize") || StringUtils.isBlank(MapUtils.getString(proAppInfosmap, "fileSize")) ||
                !proAppInfosmap.containsKey("proChange") || StringUtils.isBlank(MapUtils.getString(proAppInfosmap, "proChange")) ||
                !proAppInfosmap.containsKey("proVersion") || StringUtils.isBlank(MapUtils.getString(proAppInfosmap, "proVersion")) ||
                !proAppInfosmap.containsKey("signCode") || StringUtils.isBlank(MapUtils.getString(proAppInfosmap, "signCode"))) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包中ProAppInfos字段非法");
            return resultMap;
        }

        // Note that permitGroupNumber and appDesc only need to be non-null, so blank values pass
        // this check.
        if (proAppExteInfosmap == null || proAppExteInfosmap.isEmpty() ||
                !proAppExteInfosmap.containsKey("appName") || StringUtils.isBlank(MapUtils.getString(proAppExteInfosmap, "appName")) ||
                !proAppExteInfosmap.containsKey("devComName") || StringUtils.isBlank(MapUtils.getString(proAppExteInfosmap, "devComName")) ||
                !proAppExteInfosmap.containsKey("productType") || StringUtils.isBlank(MapUtils.getString(proAppExteInfosmap, "productType")) ||
                !proAppExteInfosmap.containsKey("permitCode") || StringUtils.isBlank(MapUtils.getString(proAppExteInfosmap, "permitCode")) ||
                !proAppExteInfosmap.containsKey("permitGroupNumber") || proAppExteInfosmap.get("permitGroupNumber") == null ||
                !proAppExteInfosmap.containsKey("appDesc") || proAppExteInfosmap.get("appDesc") == null) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包中ProAppExteInfos字段非法");
            return resultMap;
        }
        resultMap.put("result", true);
        resultMap.put("message", "Ipkg校验结果正确");
        return resultMap;
    }

    /**
     * 校验非开源ipkg包是否完整
     **/
    public static Map<String, Object> checkNoOpenIpkg(Map<String, Object> ipkgInfomap) {

        // Only the presence of the two nested keys is checked first; their values are then cast to
        // HashMap.
        HashMap<String, Object> resultMap = new HashMap<>();

        // 判断Ipkg包中是否存在ProAppInfos字段
        if (!ipkgInfomap.containsKey("proAppInfos")) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包中缺少proAppInfos字段");
            return resultMap;
        }

        // 判断Ipkg包中是否存在ProAppExteInfos字段
        if (!ipkgInfomap.containsKey("proAppExteInfos")) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包中缺少proAppExteInfos字段");
            return resultMap;
        }

        HashMap<String, Object> proAppInfos = (HashMap<String, Object>) ipkgInfomap.get("proAppInfos");
        HashMap<String, Object> proAppExteInfos = (HashMap<String, Object>) ipkgInfomap.get("proAppExteInfos");

        // The package code is read from the "proCode" key; if that key is missing, the text "null"
        // goes into the signature source.
        String procCode = String.valueOf(ipkgInfomap.get("proCode"));
        // mainPySize is read as an Integer and widened to long for the size comparison.
        long ipkgMainPySize = MapUtils.getInteger(ipkgInfomap, "mainPySize");
        // The expected size is kept as text and parsed with Long.valueOf below; non-numeric text
        // such as "null" throws NumberFormatException.
        String presetMainPySize = String.valueOf(proAppInfos.get("fileSize"));

        // 校验ipkg签名
        if (!checkStandIpkgSign(proAppInfos, procCode)) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg签名校验失败");
            return resultMap;
        }
        // 校验main.py文件大小
        if (!checkStadndIpkgMain(ipkgMainPySize, Long.valueOf(presetMainPySize))) {
            resultMap.put("result", false);
            resultMap.put("message", "Ipkg包Main.py文件非法");
            return resultMap;
        }
        // 校验ProAppExteInfos字段是否完整
        if (!checkProAppExteInfos(proAppExteInfos)) {
            resultMap.put("result", false);
            resultMap.put("message", "proAppExteInfos字段不完整");
            return resultMap;
        }
        resultMap.put("result", true);
        resultMap.put("message", "Ipkg包校验成功");
        return resultMap;
    }

    /**
     * 校验ipkg签名
     *
     * @param proAppInfos proAppInfos 部分
     * @param procCode    包编码
     * @return
     */
    private static boolean checkStandIpkgSign(Map<String, Object> proAppInfos, String procCode) {
        // The seven proAppInfos values and procCode are placed into a SignInfosDTO, and the text
        // built by buildSource is checked against signCode by LicenseVerifier.verifySignCode,
        // whose verdict is returned.
        LicenseVerifier licenseVerifier = new LicenseVerifier();
        String signCode = String.valueOf(proAppInfos.get("signCode"));
        SignInfosDTO signInfos = new SignInfosDTO();
        signInfos.setAppType(String.valueOf(proAppInfos.get("appType")));
        signInfos.setDevComCode(String.valueOf(proAppInfos.get("devComCode")));
        signInfos.setProcCode(procCode);
        signInfos.setIsOpenSource(String.valueOf(proAppInfos.get("isOpenSource")));
        signInfos.setFileSize(String.valueOf(proAppInfos.get("fileSize")));
        signInfos.setProChange(String.valueOf(proAppInfos.get("proChange")));
        signInfos.setProcVer(String.valueOf(proAppInfos.get("proVersion")));
        return licenseVerifier.verifySignCode(signInfos.buildSource(), signCode);
    }


    /**
     * 校验上传包main.py文件大小是否正确
     *
     * @param ipkgMainPySize   上传ipkg包中main.py 文件实际大小
     * @param presetMainPySize ipkg包中main.py 文件预期大小
     * @return
     */
    private static boolean checkStadndIpkgMain(Long ipkgMainPySize, Long presetMainPySize) {


        // 判断传入main.py文件大小是否为空或为0
        if (presetMainPySize == null || ipkgMainPySize == null ||
                presetMainPySize == 0L || ipkgMainPySize == 0L) {
            // A size that is null or 0 on either side fails, which also keeps the division below
            // from using a zero denominator.
            return false;
        }

        // 不相等
        if (!ipkgMainPySize.equals(presetMainPySize)) {
            // The difference is relative to the expected size; with an expected size of 1000, a
            // size of 1015 gives |1 - 1.015| = 0.015 and passes, while 975 gives 0.025 and fails.
            double diff = 1 - (double) ipkgMainPySize / (double) presetMainPySize;
            double diffAbsValue = diff < 0 ? -diff : diff;
            if (diffAbsValue > DIFFLIMIT) {
                return false;
            }
        }
        return true;
    }


    /**
     * 校验上传包/proAppExteInfos/字段是否完整
     *
     * @param proAppExteInfos
     * @return
     */
    private static boolean checkProAppExteInfos(Map<String, Object> proAppExteInfos) {
        /**
         * 应用名
         */
        String appName = String.valueOf(proAppExteInfos.get("appName"));

        /**
         * 软件厂商名
         */
        String devComName = String.valueOf(proAppExteInfos.get("devComName"));

        /**
         * 软件使用类型
         */
        String productType = String.valueOf(proAppExteInfos.get("productType"));

        /**
         * 软件授权码
         */
        String permitCode = String.valueOf(proAppExteInfos.get("permitCode"));

        /**
         * 软件使用权
         */
        String groupNumber = String.valueOf(proAppExteInfos.get("permitGroupNumber"));
        // Each of the five fields fails when blank or when String.valueOf produced "null" for a
        // missing key; appDesc is not checked here, unlike in checkIpkgIsIntact.
        if (StringUtils.isBlank(appName) || StringUtils.equals(appName, NULL) ||
                StringUtils.isBlank(devComName) || StringUtils.equals(devComName, NULL) ||
                StringUtils.isBlank(productType) || StringUtils.equals(productType, NULL) ||
                StringUtils.isBlank(permitCode) || StringUtils.equals(permitCode, NULL) ||
                StringUtils.isBlank(groupNumber) || StringUtils.equals(groupNumber, NULL)) {
            return false;
        }

        return true;
    }
}
