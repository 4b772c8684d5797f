/*
 * Copies the applications published by a remote resource service into local app-center, my-app and
 * process records, and runs as a locked background task. realDoThread pulls the app list. For each
 * app it creates or refreshes the ysq_app_center header and, when that header changed, syncs its
 * version rows through updateAppCenterVer. It then calls updateAppMine, which acts only on
 * licensed apps: it refreshes the ysq_app_mine header, rebuilds its version rows and, through
 * updateAppMineFile, installs the newest edition's package as ysq_rpa_process and
 * ysq_rpa_process_ver records with attachments. Change detection compares a stored update date
 * with the remote modifytime, and clearing that date makes the next run redo the app.
 */
package ysq.rpac.rpamc.common.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqAppCenterConstant;
import ysq.rpac.rpamc.common.constant.YsqAppMineConstant;
import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;
import ysq.rpac.rpamc.common.enums.ProcessesStatusEnums;
import ysq.rpac.rpamc.common.enums.RedisLockKeysEnums;
import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.model.dto.ParamDTO;
import ysq.rpac.rpamc.common.servicehelper.JobServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.KdFileServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.ScheduleServiceHelper;
import ysq.rpac.rpamc.common.servicehelper.Source2AppServiceHelper;
import ysq.rpac.rpamc.common.utils.DateUtils;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;
import ysq.rpac.rpamc.common.utils.KdPageUtils;
import ysq.rpac.rpamc.common.utils.LicenseUtils;
import ysq.rpac.rpamc.common.utils.VersionUtil;

/**
 * The three overrides below report that a lock is needed, build its key per account and try to
 * take it through tryLock. The sync itself runs in realDoThread.
 */
public class AppUpdateTask extends AbstractRpaTask {

    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Caps the retries in saveProcess when a generated bill number is already taken. The loop
     * tries at most COUNT + 1 numbers, that is 100001, before it throws.
     */
    public static final int COUNT = 100000;

    @Override
    protected boolean needLock() {
        return true;
    }

    @Override
    protected String getLockKey() {
        // The key puts the current account id between the two enum parts, so each account gets its
        // own lock.
        return RedisLockKeysEnums.KEY_HEAD.getKey() + RequestContext.get().getAccountId() + "/" + RedisLockKeysEnums.APP_UPDATE.getKey();
    }

    @Override
    protected boolean hasLock() {
        return tryLock();
    }

    @Override
    protected void realDoThread() {
        //获得资源云到的数据List<Map>
        List<Map> appList = Source2AppServiceHelper.getProcessList("", "", LicenseServiceHelper.getModeType() + "");
        // A null or empty list ends the run before any local record is read or written.
        if (CollectionUtils.isEmpty(appList)) {
            log.warn("资源云获取数据为空，不进行更新操作。");
            return;
        }
        log.info("调用应用列表接口获得的数据" + appList);
        //对List<Map>进行遍历
        for (Map appInfoMap : appList) {
            // Each entry is a plain map from the remote service. id drives the edition lookups,
            // and processcode is the key matched against ysq_proc_code in every local table.
            String appId = MapUtils.getString(appInfoMap, "id");
            String appSn = MapUtils.getString(appInfoMap, "processcode");
            //里层一个Map对象转换成Date
            Date modifyTime = DateUtils.parseDate(appInfoMap.get("modifytime").toString());
            //根据appSn查询AppCenter主表对象是否存在
            DynamicObject appCenterObj = BusinessDataServiceHelper.loadSingle("ysq_app_center",
                    YsqAppCenterConstant.selAllFileds(),
                    new QFilter[]{
                            new QFilter("ysq_proc_code", "=", appSn)
                    });
            // A null load means no header exists for this code yet. A loaded header carries the
            // fields from YsqAppCenterConstant.selAllFileds, which include the version rows read
            // later.
            log.info("开始更新appSn为" + appSn + "的AppCenter主表");
            //不存在，直接新增
            if (appCenterObj == null) {
                // saveOperate runs the save operation with its validations, so a failure shows up
                // in the validate result rather than as an empty array.
                DynamicObject appCenterAddObj = buildAppCenterObj(null, appInfoMap);
                OperationResult operationResult = SaveServiceHelper.saveOperate("ysq_app_center",
                        new DynamicObject[]{appCenterAddObj},
                        OperateOption.create());
                // Only the first validation error is logged in detail. The continue skips both the
                // version sync and updateAppMine for this app.
                if (!operationResult.isSuccess()) {
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                    ValidateResult result = CollectionUtils.isEmpty(validateErrors) ? null : validateErrors.get(0);
                    log.error("获取资源云数据后新增AppCenter数据失败。失败原因(概要)：" + operationResult.getMessage());
                    if (result != null) {
                        log.error("获取资源云数据后新增AppCenter数据失败。失败原因(详情)：" + result.getAllErrorInfo());
                    }
                    continue;
                } else {
                    log.info("编号为：" + appSn + "的appCenter主表新增完成，开始更新版本表");
                    //更新版本表相关内容
                    updateAppCenterVer(appId, appSn);
                }
            } else {
                // 存在则对比时间，时间不一样替换所有内容
                Date updateDate = appCenterObj.getDate("ysq_update_date");
                // Equal dates mean nothing changed remotely, so the app is skipped entirely,
                // including updateAppMine. A header whose date was cleared to null never compares
                // equal, so it is rebuilt, for example after updateAppCenterVer failed.
                if (modifyTime.equals(updateDate)) {
                    continue;
                }
                // Rebuilding in place keeps the id and the creation fields and overwrites only the
                // synced fields.
                appCenterObj = buildAppCenterObj(appCenterObj, appInfoMap);
                // A plain save skips the validations that saveOperate runs. An empty result array
                // counts as failure.
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{appCenterObj});
                if (save.length <= 0) {
                    log.error("获取资源云数据后更新AppCenter数据失败。");
                    continue;
                } else {
                    log.info("编号为：" + appSn + "的appCente主表更新完成，开始更新版本表");
                    //更新版本表相关内容
                    updateAppCenterVer(appId, appSn);
                }
            }
            //更新我的应用
            updateAppMine(appInfoMap);
        }
    }

    //根据appInfoMap数据和DynamicObject对象组装API获取到的AppCenter主表信息 appCenterObj为空就新建，不为空就修改
    private DynamicObject buildAppCenterObj(DynamicObject appCenterObj, Map appInfoMap) {
        // Creation defaults such as creator, org, status and ctrlstrategy are set only on a new
        // object. Every field below is written on both paths, so a rebuilt header follows the
        // latest remote map.
        if (appCenterObj == null) {
            //新建一个DynamicObject对象
            appCenterObj = BusinessDataServiceHelper.newDynamicObject("ysq_app_center");
            //给编号赋值
            appCenterObj.set("name", appInfoMap.get("processcode"));
            //创建人固定为1
            appCenterObj.set("creator", 1L);
            appCenterObj.set("createorg", 10000L);
            appCenterObj.set("org", 0L);
            appCenterObj.set("status", "A");
            appCenterObj.set("enable", "1");
            appCenterObj.set("ctrlstrategy", "5");
        }
        // 更新人固定为1
        appCenterObj.set("modifier", 1L);
        // 应用名称
        appCenterObj.set("ysq_app_name", appInfoMap.get("name"));
        //开发商编号
        appCenterObj.set("ysq_dev_com_code", appInfoMap.get("developerscode"));
        //开发商名称
        appCenterObj.set("ysq_dev_com_name", appInfoMap.get("developersname"));
        //发布日期
        appCenterObj.set("ysq_launch_date", DateUtils.parseDate(appInfoMap.get("createtime").toString()));
        //更新日期
        appCenterObj.set("ysq_update_date", DateUtils.parseDate(appInfoMap.get("modifytime").toString()));
        //应用最新版本
        appCenterObj.set("ysq_last_version", appInfoMap.get("lastestedition"));
        //应用价格
        appCenterObj.set("ysq_app_price", 0);
        //是否开源
        appCenterObj.set("ysq_app_open_source", "no");
        //是否特色
        appCenterObj.set("ysq_app_special", "no");
        //应用说明
        appCenterObj.set("ysq_app_explain", appInfoMap.get("appdesc"));
        //应用标签
        appCenterObj.set("ysq_app_label", appInfoMap.get("keyword"));
        //相关系统
        appCenterObj.set("ysq_app_involve_sys", appInfoMap.get("involvesystem"));

        //使用帮助 获取、截取文字，拼接json
        appCenterObj.set("ysq_app_use_helper_tag", splitUseHelper(appInfoMap));
        //流程编号
        appCenterObj.set("ysq_proc_code", appInfoMap.get("processcode"));
        //产品类型
        appCenterObj.set("ysq_app_product_type", LicenseServiceHelper.getModeType());

        //授权编号
        appCenterObj.set("ysq_app_permit_code", appInfoMap.get("permitcode"));
        //计费编号
        appCenterObj.set("ysq_app_group_number", appInfoMap.get("permitid"));


        // Nothing is saved here. Callers use saveOperate for a new header and save for an existing
        // one.
        return appCenterObj;
    }


    //更新主表信息后对相关联的版本表进行相关修改操作
    private void updateAppCenterVer(String appId, String appSn) {
        // Pairs remote editions with local version rows by position. After sorting, edition i is
        // compared with row i, so the match holds only while both keep the same ascending order.
        try {
            // Editions are fetched again for each app. An empty list leaves the existing version
            // rows as they are.
            List<Map> allEdition = Source2AppServiceHelper.getAllEdition(Long.valueOf(appId));
            log.info("appSn为" + appSn + "的应用版本获得的数据：" + allEdition);
            if (CollectionUtils.isEmpty(allEdition)) {
                return;
            }
            //按照版本号排序
            allEdition.sort((o1, o2) ->
                    VersionUtil.compare(MapUtils.getString(o1, "processversion"), MapUtils.getString(o2, "processversion")));
            // 获取主表信息
            DynamicObject appCenterObj = BusinessDataServiceHelper.loadSingle("ysq_app_center",
                    YsqAppCenterConstant.selAllFileds(),
                    new QFilter[]{
                            new QFilter("ysq_proc_code", "=", appSn)
                    });
            // 获取版本分组信息
            DynamicObjectCollection appCenterVerCollection = appCenterObj.getDynamicObjectCollection("ysq_rpa_app_center_ver");
            //获取分组实体
            DynamicObjectType entryType = appCenterVerCollection.getDynamicObjectType();

            // 开始遍历数据
            for (int i = 0; i < allEdition.size(); i++) {
                //版本对象
                Map edition = allEdition.get(i);
                //版本更新日期
                Date modifyTime = DateUtils.parseDate(edition.get("modifytime").toString());
                // The id is cast, not converted, so it must arrive as a string. Any other type
                // throws and lands in the catch below.
                String editionId = (String) edition.get("id");
                // This is true while i is below the number of existing rows. For example, with 3
                // rows and 5 editions, editions 0 to 2 update rows 0 to 2, and editions 3 and 4
                // become new rows with seq 4 and 5.
                if (appCenterVerCollection.size() - i > 0) {
                    //获取单据体行对象
                    DynamicObject appCenterVerObj = (DynamicObject) appCenterVerCollection.get(i);
                    //获取更新时间
                    Date updateDate = appCenterVerObj.getDate("ysq_app_update_date");
                    // 时间不一致，表示版本更新了，更新版本号，重新见版本信息，更新文件
                    if (!updateDate.equals(modifyTime)) {
                        // 时间
                        appCenterVerObj.set("ysq_app_update_date", modifyTime);
                        // 内容
                        appCenterVerObj.set("ysq_app_update_content", edition.get("updatedesc"));
                        //版本号
                        appCenterVerObj.set("ysq_app_ver_code", edition.get("processversion"));

                        //版本文件字段
                        String editionIpkgFileUrl = Source2AppServiceHelper.getEditionIpkgFileUrl(Long.valueOf(appId), Long.valueOf(editionId));
                        log.info("应用中心版本更新获取文件url：" + editionIpkgFileUrl);
                        // The continue skips the upload and both saves for this row.
                        if (StringUtils.isBlank(editionIpkgFileUrl)) {
                            log.warn("应用中心版本更新获取文件url为空跳过更新");
                            continue;
                        }
                        InputStream inStream = Source2AppServiceHelper.getFileInputStream(editionIpkgFileUrl);
                        // A null stream skips the row in the same way as a blank URL.
                        if (inStream == null) {
                            log.warn("应用中心版本更新获取的流为空跳过更新");
                            continue;
                        }
                        log.info("应用中心版本更新获取文件大小" + inStream.available());
                        //获取版本附件字段
                        DynamicObject attachFieldObj = IsearchFileUtils.uploadFile(inStream);
                        // Clearing first leaves each updated version row with one file entry, the
                        // newly uploaded package.
                        DynamicObjectCollection entryAttaFieldColl = appCenterVerObj.getDynamicObjectCollection("ysq_rpa_app_file");
                        //先清空
                        entryAttaFieldColl.clear();
                        //制造子分组实体
                        DynamicObject atta = new DynamicObject(entryAttaFieldColl.getDynamicObjectType());
                        atta.set("fbasedataId", attachFieldObj);
                        //放入分录
                        entryAttaFieldColl.add(atta);
                        //保存版本文件
                        Object[] saveAttaResult = SaveServiceHelper.save(new DynamicObject[]{attachFieldObj});
                        // The attachment object is saved on its own. If that save fails, the
                        // header save below is skipped for this row.
                        if (saveAttaResult.length <= 0) {
                            log.error("AppCenter版本文件保存失败");
                            continue;
                        }
                        //保存主表信息
                        appCenterVerCollection.set(i, appCenterVerObj);
                        Object[] save = SaveServiceHelper.save(new DynamicObject[]{appCenterObj});
                        if (save.length <= 0) {
                            log.error("AppCenter版本信息保存失败");
                            continue;
                        }
                    }
                } else {
                    // 新增
                    //创建单据体行
                    DynamicObject entryItem = new DynamicObject(entryType);
                    // seq follows the row's position in the sorted list and starts at 1.
                    entryItem.set("seq", i + 1);
                    // 版本号
                    entryItem.set("ysq_app_ver_code", edition.get("processversion"));

                    //更新日期
                    entryItem.set("ysq_app_update_date", DateUtils.parseDate(edition.get("modifytime").toString()));
                    //更新内容
                    entryItem.set("ysq_app_update_content", edition.get("updatedesc"));
                    //获取文件url
                    String editionIpkgFileUrl = Source2AppServiceHelper.getEditionIpkgFileUrl(Long.valueOf(appId), Long.valueOf(editionId));
                    log.info("应用中心版本新增获取文件url：" + editionIpkgFileUrl);
                    // A blank URL still adds the row, only without a file entry. Only a null
                    // stream drops the row.
                    if (StringUtils.isNotBlank(editionIpkgFileUrl)) {
                        InputStream inStream = Source2AppServiceHelper.getFileInputStream(editionIpkgFileUrl);
                        if (inStream == null) {
                            log.info("应用中心版本新增获取的流为空跳过更新");
                            continue;
                        }
                        log.info("应用中心版本新增获取文件大小" + inStream.available());
                        //获取版本附件字段
                        DynamicObject attachFieldObj = IsearchFileUtils.uploadFile(inStream);
                        DynamicObjectCollection entryAttaFieldColl = entryItem.getDynamicObjectCollection("ysq_rpa_app_file");
                        //制造子分组实体
                        DynamicObject atta = new DynamicObject(entryAttaFieldColl.getDynamicObjectType());
                        atta.set("fbasedataId", attachFieldObj);
                        //放入分录
                        entryAttaFieldColl.add(atta);
                        //保存版本文件
                        Object[] saveAttaResult = SaveServiceHelper.save(new DynamicObject[]{attachFieldObj});
                        // A failed attachment save is only logged; the row is still added and the
                        // header is saved.
                        if (saveAttaResult.length <= 0) {
                            log.error("AppCenter版本文件保存失败");
                        }
                    }
                    //保存主表信息
                    appCenterVerCollection.add(entryItem);
                    // The header is saved after every added row, so N new editions lead to N saves
                    // of the same header.
                    Object[] save = SaveServiceHelper.save(new DynamicObject[]{appCenterObj});
                    if (save.length <= 0) {
                        log.error("AppCenter版本信息保存失败");
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, from parsing, the remote calls or a save, ends processing of the
            // remaining editions for this app only. It is logged as a warning and not rethrown, so
            // the outer loop in realDoThread goes on with the next app. The header's update date
            // is cleared, so the next run takes this app's versions up again.
            log.warn("更新AppCenterVer出现异常：" + e.getMessage());
            // The header is reloaded by its code, so the date is cleared on the stored state and
            // not on the half-changed copy from the try block. If this reload or save throws, the
            // exception leaves the method.
            DynamicObject appCenterObj = BusinessDataServiceHelper.loadSingle("ysq_app_center", YsqAppCenterConstant.selAllFileds(),
                    new QFilter[]{new QFilter("ysq_proc_code", "=", appSn)});
            appCenterObj.set("ysq_update_date", null);
            SaveServiceHelper.save(new DynamicObject[]{appCenterObj});
        }
    }

    //更新我的应用对象
    private void updateAppMine(Map appInfoMap) {
        // These are casts, not conversions, so id and processcode must be strings in the remote
        // map.
        String appId = (String) appInfoMap.get("id");
        String appSn = (String) appInfoMap.get("processcode");
        // 接口更新的时间
        Date modifyTime = DateUtils.parseDate(appInfoMap.get("modifytime").toString());

        //授权，判断是否有授权
        //没有授权的直接略过
        if (!LicenseUtils.checkStdAppLicense(appSn)) {
            // An unlicensed app gets no my-app record, and an existing record for it is left
            // untouched, not removed.
            log.info("流程编号为：" + appSn + "的应用无许可可跳过更新");
            return;
        }
        // 查询我的应用表
        DynamicObject appMineObj = BusinessDataServiceHelper.loadSingle("ysq_app_mine",
                YsqAppMineConstant.selAllFileds(),
                new QFilter[]{
                        new QFilter("ysq_proc_code", "=", appSn)
                });
        // 判断是 更新还是新增
        if (appMineObj == null) { // 新增
            // A new record always gets its version rows and files built, whatever the dates say.
            appMineObj = buildAppMineObj(null, appInfoMap);
            log.info("新增的appMine对象信息" + appMineObj);
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{appMineObj});
            if (save.length <= 0) {
                log.info("流程编号为：" + appSn + "的应用,我的应用主表新增失败");
                return;
            } else {
                // 更新我的应用版本表
                updateAppMineVer(appId, appSn);
                // 更新我的应用附件部分
                updateAppMineFile(appId, appSn);
            }
        } else { // 更新
            // 判断时间，更新版本和附件部分
            Date date = appMineObj.getDate("ysq_update_date");
            // Only a changed date triggers the rebuild and the version and file refresh. The same
            // date leaves the record as it is.
            if (!date.equals(modifyTime)) {
                appMineObj = buildAppMineObj(appMineObj, appInfoMap);
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{appMineObj});
                if (save.length <= 0) {
                    log.info("流程编号为：" + appSn + "的应用,我的应用主表更新失败");
                    return;
                } else {
                    // 更新我的应用版本表
                    updateAppMineVer(appId, appSn);
                    // 更新我的应用附件部分
                    updateAppMineFile(appId, appSn);
                }
            }
        }

    }

    /**
     * Works like buildAppCenterObj, with creation defaults only on a new record and synced fields
     * always. Unlike it, this sets org to 0 on every call, forces ysq_status to Activated and sets
     * no launch date, permit or product-type fields.
     */
    private DynamicObject buildAppMineObj(DynamicObject appMineObj, Map appInfoMap) {
        if (appMineObj == null) {
            //创建一个我的应用对象
            appMineObj = BusinessDataServiceHelper.newDynamicObject("ysq_app_mine");
            //编号
            appMineObj.set("name", appInfoMap.get("processcode"));
            //创建人
            appMineObj.set("creator", 1L);
            appMineObj.set("createorg", 0L);
            appMineObj.set("status", "A");
            appMineObj.set("enable", "1");
            appMineObj.set("ctrlstrategy", "5");
        }
        appMineObj.set("org", 0L);
        //修改人
        appMineObj.set("modifier", 1L);
        //应用名称
        appMineObj.set("ysq_app_name", appInfoMap.get("name"));
        //应用开发商编号
        appMineObj.set("ysq_dev_com_code", appInfoMap.get("developerscode"));
        //应用开发商名称
        appMineObj.set("ysq_dev_com_name", appInfoMap.get("developersname"));
        //应用最新版本
        appMineObj.set("ysq_last_version", appInfoMap.get("lastestedition"));
        //应用价格
        appMineObj.set("ysq_app_price", 0);
        //是否开源 【 yes no】
        appMineObj.set("ysq_app_open_source", "no");
        //是否特色 【 yes no】
        appMineObj.set("ysq_app_special", "no");
        //应用说明
        appMineObj.set("ysq_app_explain", appInfoMap.get("appdesc"));
        //应用标签
        appMineObj.set("ysq_app_label", appInfoMap.get("keyword"));
        //相关系统
        appMineObj.set("ysq_app_involve_sys", appInfoMap.get("involvesystem"));
        //使用帮助 获取、截取文字，拼接json
        appMineObj.set("ysq_app_use_help_tag", splitUseHelper(appInfoMap));
        //修改时间
        appMineObj.set("ysq_update_date", DateUtils.parseDate(appInfoMap.get("modifytime").toString()));
        //状态
        appMineObj.set("ysq_status", "Activated");
        //流程编号
        appMineObj.set("ysq_proc_code", appInfoMap.get("processcode"));
        return appMineObj;
    }

    //更新我的应用版本信息
    private void updateAppMineVer(String appId, String appSn) {
        // Unlike updateAppCenterVer, these version rows are rebuilt from scratch instead of being
        // matched by position.
        log.info("appSn为" + appSn + "的我的应用版本开始更新");
        List<Map> allEdition = Source2AppServiceHelper.getAllEdition(Long.valueOf(appId));
        // With no editions the existing rows are kept, because the clear below is never reached.
        if (CollectionUtils.isEmpty(allEdition)) {
            return;
        }
        //按照版本号排序
        allEdition.sort((o1, o2) ->
                VersionUtil.compare(MapUtils.getString(o1, "processversion"), MapUtils.getString(o2, "processversion")));
        // 获取我的应用主表信息
        DynamicObject appMineObj = BusinessDataServiceHelper.loadSingle("ysq_app_mine",
                YsqAppMineConstant.selAllFileds(),
                new QFilter[]{
                        new QFilter("ysq_proc_code", "=", appSn)
                });
        // 获取版本分组信息
        DynamicObjectCollection appMineVerCollection = appMineObj.getDynamicObjectCollection("ysq_rpa_app_mine_ver");
        //清空原有版本行
        if (appMineVerCollection.size() > 0) {
            appMineVerCollection.clear();
        }
        for (int i = 0; i < allEdition.size(); i++) {
            Map editionMap = allEdition.get(i);
            // 新增版本行
            DynamicObject appMineVerObj = appMineVerCollection.addNew();
            // 版本号
            appMineVerObj.set("ysq_app_ver_code", editionMap.get("processversion"));
            // 所属流程编号
            appMineVerObj.set("ysq_fk_proc_code", appSn);
            // 排序
            appMineVerObj.set("seq", i + 1);
            // 版本发布时间
            appMineVerObj.set("ysq_app_update_date", DateUtils.parseDate(editionMap.get("modifytime").toString()));
            // 更新内容
            appMineVerObj.set("ysq_app_update_content", editionMap.get("updatedesc"));

            //保存主表
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{appMineObj});
            // The header is saved once per edition, and each save carries all rows added so far.
            // For example, three editions give saves with 1, 2 and 3 rows. Failures are only
            // logged.
            if (save.length <= 0) {
                log.info("流程编号为：" + appSn + "版本为：" + editionMap.get("processversion") + "我的应用版本信息更新失败");
            }
        }
    }

    //更新我的应用的附件部分
    private void updateAppMineFile(String appId, String appSn) {
        // Rebuilds the process records from the newest edition's ipkg package, then attaches the
        // package and the preset files its parameters name.
        log.info("==========开始更新我的应用附件部分==========");
        // 1, 先获取版本对象集合，按照版本号排序
        List<Map> allEdition = Source2AppServiceHelper.getAllEdition(Long.valueOf(appId));
        if (CollectionUtils.isEmpty(allEdition)) {
            log.warn("获取流程编号为" + appSn + "的版本信息为空");
            return;
        }
        //按照版本号排序
        allEdition.sort((o1, o2) ->
                VersionUtil.compare(MapUtils.getString(o1, "processversion"), MapUtils.getString(o2, "processversion")));
        // 3 获取版本id和文件名称,获取校验文件流
        Map map = allEdition.get(allEdition.size() - 1);
        // The list is sorted ascending by version, so the last element is the newest edition.
        // Only that edition's package is downloaded and bound.
        String editionId = map.get("id").toString();
        // The edition id is turned into a string with toString here, so any type works, unlike the
        // casts in the other methods.
        String ipkgFileUrl = Source2AppServiceHelper.getEditionIpkgFileUrl(Long.valueOf(appId), Long.valueOf(editionId));
        if (StringUtils.isBlank(ipkgFileUrl)) {
            log.info("我的应用附件获取的文件地址：" + ipkgFileUrl);
            return;
        }
        String[] split = ipkgFileUrl.split("/");
        // The name is the last path segment, so a URL ending in /x/y/app.ipkg gives app.ipkg. It
        // is only logged.
        String ipkgName = split[split.length - 1];

        log.info("我的应用附件获取的文件名：" + ipkgName);
        //4 获取校验文件输入流
        InputStream ipkgInputStream = Source2AppServiceHelper.getFileInputStream(ipkgFileUrl);
        // A null download ends the method before any process record is touched.
        if (ipkgInputStream == null) {
            log.error("我的应用附件处理 获取文件输入流为空！！！");
            return;
        }
        // 克隆 拷贝输出流
        ByteArrayOutputStream baos = cloneInputStream(ipkgInputStream);
        // cloneInputStream reads the whole download into memory so it can be read more than once.
        // The ipkg reader, the upload and the zip scan below each get their own
        // ByteArrayInputStream over the same bytes. A read error gives null and ends the method
        // here.
        if (baos == null) {
            log.error("我的应用附件处理文件流转换失败为空！！！");
            return;
        }
        // 读取ipkg文件的输入流
        InputStream streamForRead = new ByteArrayInputStream(baos.toByteArray());
        // 文件上传的输入流
        InputStream streamForUpload = new ByteArrayInputStream(baos.toByteArray());

        // 文件名称 读取ipkg
        Map<String, Object> ipkgInfoMap = IsearchFileUtils.readIpkgFile(streamForRead);

        log.info("appSn为：" + appSn + "的Ipkg包读取后获得的信息：" + ipkgInfoMap);

        // 5. 获取输入流大小
        int ipkgSize = 0;
        try {
            // available on a fresh ByteArrayInputStream returns the full byte count, so ipkgSize
            // is the package size recorded on the attachment below. If it throws, the size stays
            // 0.
            ipkgSize = streamForUpload.available();
            log.info("ipkg流大小：" + ipkgSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 6. 上传输入流
        String ipkgUrl = KdFileServiceHelper.uploadFileToBasAttachment(streamForUpload, null);
        log.info("appSn为：" + appSn + "的Ipkg上传后的地址：" + ipkgUrl);

        //7. 先做流程删除操作
        QFilter[] qFilters = {new QFilter("ysq_proc_code", "=", appSn)};
        // Only id is read. A non-null result means a process already exists for this code.
        DynamicObject object = QueryServiceHelper.queryOne("ysq_rpa_process", "id", qFilters);
        // 生成流程和版本id
        long procFid = ID.genLongId();
        long procVerFid = ID.genLongId();
        // 存在流程，先清空流程和对应附件
        if (object != null) {
            log.info("有旧流程，需要清空处理");
            // Attachments are removed by the old process id before the process rows are deleted by
            // code.
            AttachmentServiceHelper.remove("ysq_rpa_process", object.getLong("id"));
            int deletePro = DeleteServiceHelper.delete("ysq_rpa_process", qFilters);
            log.info("删除就流程条数：" + deletePro);

            DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(), qFilters);
            if (query.size() > 0) {
                // Only the first queried version row has its attachments removed, though all
                // version rows with this code are deleted next.
                AttachmentServiceHelper.remove("ysq_rpa_process_ver", ((DynamicObject) query.get(0)).getLong("id"));
            }
            int deleteProVer = DeleteServiceHelper.delete("ysq_rpa_process_ver", qFilters);
            log.info("删除就流程版本条数：" + deleteProVer);

            // 1.流程
            log.info("处理流程信息");
            saveProcess(procFid, appSn, ipkgInfoMap);
            // 2. 流程版本
            log.info("新增版本信息");
            // The version record links to the process through procFid. Only in this branch, where
            // a process already existed, is the schedule uploaded and waiting jobs for this code
            // cancelled. A missing proVersion or Inputs is passed as an empty string.
            saveProcessVer(procFid, procVerFid, appSn, ipkgInfoMap, ipkgUrl);
            // 3. 流程调用
            ScheduleServiceHelper.uploadSchdule(appSn,
                    procFid,
                    MapUtils.getString(ipkgInfoMap, "proVersion") == null ? "" : MapUtils.getString(ipkgInfoMap, "proVersion"),
                    MapUtils.getString(ipkgInfoMap, "Inputs") == null ? "" : MapUtils.getString(ipkgInfoMap, "Inputs")
            );

            // 调度发布操作部分
            log.info("取消原等待任务");
            // 取消原等待任务
            JobServiceHelper.cancle(appSn, this.getClass().getName());

            log.info("调度更新、取消等待任务已完成");
        } else {
            // A first-time process gets just the two records, with no schedule upload or job
            // cancellation.
            log.info("无旧流程，不需要清空处理");
            // 1.流程
            saveProcess(procFid, appSn, ipkgInfoMap);
            // 2. 流程版本
            saveProcessVer(procFid, procVerFid, appSn, ipkgInfoMap, ipkgUrl);
        }

        // ipkg 包单据体和附件绑定
        List<Map<String, Object>> fileList = new ArrayList<>();
        // 文件地址
        Map<String, Object> filePathMap = new HashMap<>();
        // The package is bound to the new version record's attachmentpanel under a random .ipkg
        // name, with the size measured above.
        filePathMap.put("url", ipkgUrl);
        filePathMap.put("name", UUID.randomUUID() + ".ipkg");
        filePathMap.put("size", ipkgSize);
        filePathMap.put("uid", AttachmentServiceHelper.generateUid());
        fileList.add(filePathMap);

        AttachmentServiceHelper.upload("ysq_rpa_process_ver", procVerFid, "attachmentpanel", fileList);

        // A third in-memory copy of the package is scanned as a zip for the files named by
        // file-type parameters.
        log.info("==========ipkg文件和流程版本绑定完成，开始更新ipkg预置文件部分==========");
        //2. 更新预置文件(压缩包处理)
        //a) 获取预置文件参数部分
        //b) 读取压缩文件，获得文件对象，上传文件到附件服务，填写@自定义部分，然后更新我的应用表附件对应本地文件
        List<ParamDTO> paramDTOS = uploadDefValueFile(ipkgInfoMap, new ByteArrayInputStream(baos.toByteArray()));

        //根据appSn获取我的应用对象
        DynamicObject appMine = QueryServiceHelper.queryOne("ysq_app_mine", "id", new QFilter[]{new QFilter("ysq_proc_code", "=", appSn)});
        //更新对象更新附件 先删除原附件，再上传新的附件

        if (CollectionUtils.isNotEmpty(paramDTOS)) {
            // Preset attachments are replaced only when at least one file was found. The my-app
            // record's attachments are all removed first, then one attachment per parameter goes
            // into the panel named after that parameter.
            if (appMine != null) {
                long fid = appMine.getLong("id");
                //删除历史附件
                AttachmentServiceHelper.remove("ysq_app_mine", fid);
                //新增现有附件
                for (ParamDTO paramDTO : paramDTOS) {
                    List<Map<String, Object>> bindFileList = new ArrayList<>();
                    // 文件地址
                    Map<String, Object> bindFilePathMap = new HashMap<>();
                    bindFilePathMap.put("url", paramDTO.getFilePath());
                    bindFilePathMap.put("name", paramDTO.getFileName());
                    // The size is a fixed 1000, not the real file length.
                    bindFilePathMap.put("size", 1000);
                    bindFilePathMap.put("uid", AttachmentServiceHelper.generateUid());
                    bindFileList.add(bindFilePathMap);

                    AttachmentServiceHelper.upload("ysq_app_mine", fid, paramDTO.getParamName(), bindFileList);
                }
            }
        }
        // 关闭流
        IsearchFileUtils.close(ipkgInputStream);
        IsearchFileUtils.close(streamForRead);
        IsearchFileUtils.close(streamForUpload);
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        log.info("==========ipkg预置文件部分上传完成==========");
        // 验证

        List<Map<String, Object>> attachments1 = AttachmentServiceHelper.getAttachments("ysq_rpa_process_ver", procVerFid, "attachmentpanel");
        log.info("获取流程版本文件" + attachments1);

        // From here on the lookups only log the bound attachments; nothing is changed.
        DynamicObject appMineObj = QueryServiceHelper.queryOne("ysq_app_mine", "id", new QFilter[]{new QFilter("ysq_proc_code", "=", appSn)});

        List<Map<String, Object>> attachments2 = AttachmentServiceHelper.getAttachments("ysq_app_mine", appMineObj.getLong("id"), "attachmentpanel");
        log.info("获取预置文件" + attachments2);

    }

    /**
     * Saves one ysq_rpa_process record under the id given by the caller. New bill numbers are
     * drawn until QueryServiceHelper.exists finds none in use.
     */
    private void saveProcess(long procFid, String appSn, Map ipkgInfoMap) {
        DynamicObject procDO = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process");
        //生成单据编号
        String billNo = "";
        // i runs from 0 to COUNT, so at most 100001 numbers are tried. A free number breaks out
        // with i at most COUNT, and i reaching COUNT + 1 means every attempt collided.
        int i = 0;
        do {
            billNo = KdPageUtils.getBillNo();
            QFilter filterNumber = new QFilter("billno", "=", billNo);
            QFilter[] filters = {filterNumber};
            //调用公共表的存在验证方法
            boolean exists = QueryServiceHelper.exists("ysq_rpa_process", filters);
            if (!exists) {
                break;
            }
            i++;
        } while (i <= COUNT);
        if (i > COUNT) {
            throw new KDException("流程编号生成异常，请联系管理员。");
        }

        // proAppExteInfos is a nested map in the ipkg info that supplies the process name and
        // description.
        Map proAppExteInfos = (Map) ipkgInfoMap.get("proAppExteInfos");

        // The id is set explicitly because the version record and the schedule upload already use
        // procFid.
        procDO.set("id", procFid);
        procDO.set("billno", billNo);
        procDO.set("billstatus", "A");
        procDO.set("creator", 1L);
        procDO.set("org", 0L);
        procDO.set("ysq_proc_code", appSn);
        // 是否为助手 1 / 0
        procDO.set("ysq_is_assistant", 1);
        //是否启动 1 / 0
        procDO.set("ysq_is_start_up", 0);
        procDO.set("ysq_proc_file", "");
        //ipkg包中的版本号
        procDO.set("ysq_proc_ver", ipkgInfoMap.get("proVersion"));
        procDO.set("ysq_studio_ver", ipkgInfoMap.get("proStudio"));
        procDO.set("ysq_proc_name", proAppExteInfos.get("appName"));
        procDO.set("ysq_proc_desc", proAppExteInfos.get("appDesc"));
        procDO.set("ysq_pro_change", ipkgInfoMap.get("proChange"));
        procDO.set("ysq_param_tag", ipkgInfoMap.get("Inputs"));

        //流程类型 standard
        procDO.set("ysq_proc_type", "standard");
        //当前时间
        procDO.set("ysq_status_ctime", new Date());
        //发布时间
        procDO.set("ysq_publish_time", new Date());
        //发布( 发布、暂停、作废)
        procDO.set("ysq_work_status", "release");

        // A failure is only logged, and the caller still goes on to save the version record.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{procDO});
        if (save.length <= 0) {
            log.error("流程新增失败");
        }
    }

    /**
     * Creates the version record linked to its process by ysq_proc_fid and marked as the current,
     * released version.
     */
    private void saveProcessVer(long procFid, long procVerFid, String appSn, Map ipkgInfoMap, String fileUrl) {
        Map proAppExteInfos = (Map) ipkgInfoMap.get("proAppExteInfos");

        DynamicObject procVerObject = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process_ver");

        procVerObject.set("id", procVerFid);
        procVerObject.set("org", 0L);
        procVerObject.set("creator", 1L);
        procVerObject.set("ysq_proc_name", proAppExteInfos.get("appName"));
        // ysq_proc_file gets a random path of its own. The package file is reached through the
        // attachment that updateAppMineFile binds to this record's id.
        procVerObject.set("ysq_proc_code", appSn);

        //流程文件路径
        procVerObject.set("ysq_proc_file", "/doc/ipkg/" + UUID.randomUUID() + ".ipkg");
        //IPKG包中版本号
        procVerObject.set("ysq_proc_ver", ipkgInfoMap.get("proVersion"));
        //更新内容
        procVerObject.set("ysq_pro_change", ipkgInfoMap.get("proChange"));
        //是否当前版本
        procVerObject.set("ysq_is_activity", "yes");
        procVerObject.set("ysq_publish_time", new Date());
        procVerObject.set("ysq_status_ctime", new Date());
        procVerObject.set("ysq_studio_ver", ipkgInfoMap.get("proStudio"));

        //关联流程
        procVerObject.set("ysq_proc_fid", procFid);
        procVerObject.set("ysq_proc_desc", proAppExteInfos.get("appDesc"));
        // 发布状态
        procVerObject.set("ysq_work_status", ProcessesStatusEnums.RELEASE.getCode());
        procVerObject.set("ysq_param_tag", ipkgInfoMap.get("Inputs"));

        // The record is saved with its explicit data entity type, and a failure is only logged.
        Object[] save = SaveServiceHelper.save(procVerObject.getDataEntityType(), new DynamicObject[]{procVerObject});
        if (save.length <= 0) {
            log.error("流程版本新增失败");
        }
    }

    //上传预置文件 解压文件，寻找参数
    private List<ParamDTO> uploadDefValueFile(Map<String, Object> ipkgInfoMap, InputStream inStream) {

        // Returns null when the ipkg info lacks Inputs or proAppInfos, or when no parameter is of
        // type file. Otherwise it returns a list that may be empty. The caller treats null and
        // empty alike.
        List<ParamDTO> paramDTOS = null;

        if (!ipkgInfoMap.containsKey("Inputs") || !ipkgInfoMap.containsKey("proAppInfos")) {
            return paramDTOS;
        }
        List<ParamDTO> fileParamList = new ArrayList<>();
        String procParams = MapUtils.getString(ipkgInfoMap, "Inputs");
        List<ParamsVo> paramsVos = IsearchFileUtils.analysisParam(procParams);
        for (ParamsVo paramsVo : paramsVos) {
            // Only file-type parameters count here, and their default value holds the path of the
            // preset file inside the package.
            if (StringUtils.equals(paramsVo.getParamsType(), "file")) {
                ParamDTO paramDTO = new ParamDTO();
                paramDTO.setParamName(paramsVo.getParamsName());
                paramDTO.setFileName(paramsVo.getParamsDefValue());
                fileParamList.add(paramDTO);
            }
        }

        if (CollectionUtils.isEmpty(fileParamList)) {
            return paramDTOS;
        } else {
            paramDTOS = new ArrayList<>();
            ZipEntry nextEntry = null;
            // Entry names in the package are decoded as GBK.
            try (
                    ZipInputStream zipInputStream = new ZipInputStream(inStream, Charset.forName("GBK"))
            ) {
                while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                    String name = nextEntry.getName();
                    for (ParamDTO paramDTO : fileParamList) {
                        // Matches when the default value equals ./ plus the entry name. For
                        // example, the default ./data/a.xlsx matches the entry data/a.xlsx, which
                        // is then uploaded as a.xlsx.
                        if (StringUtils.equals(paramDTO.getFileName(), "./" + name)) {
                            String[] split = name.split("/");
                            name = split[split.length - 1];
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[9000];
                            int len;
                            // After getNextEntry, read returns -1 at the end of the current entry,
                            // so this copies exactly that entry's bytes.
                            while ((len = zipInputStream.read(buffer)) != -1) {
                                baos.write(buffer, 0, len);
                            }
                            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
                            String filePath = KdFileServiceHelper.uploadFileToBasAttachment(swapStream, name);
                            baos.close();
                            ParamDTO param = new ParamDTO();
                            param.setFilePath(filePath);
                            param.setFileName(name);
                            param.setParamName(paramDTO.getParamName());
                            paramDTOS.add(param);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure stops the scan, and the files uploaded so far are still returned.
                e.printStackTrace();
            } finally {
                // This close comes on top of try-with-resources closing the zip stream that wraps
                // the same input.
                IsearchFileUtils.close(inStream);
            }
            return paramDTOS;
        }
    }

    //使用帮助拼接
    private String splitUseHelper(Map appInfoMap) {
        // Builds the usage-help JSON stored on both headers, with the shape appCharacter holding
        // main and note, then appScope, then appMore.
        String appCharacter = MapUtils.getString(appInfoMap, "characteristics");
        String appNote = MapUtils.getString(appInfoMap, "note");
        String appScope = MapUtils.getString(appInfoMap, "scope");
        String appMore = MapUtils.getString(appInfoMap, "more");
        JSONObject jsonObject = new JSONObject();

        /* 注意事项 */
        List<String> noteMap = new ArrayList<>();
        // Each text is split on newline characters, so a note with two lines becomes a two-element
        // list.
        String[] notSplit = appNote.split("\\n");
        for (String str : notSplit) {
            noteMap.add(str);
        }
        /* 应用亮点 */
        List<String> characterMap = new ArrayList<>();
        String[] characSplit = appCharacter.split("\\n");
        for (String str : characSplit) {
            characterMap.add(str);
        }
        //放入Map
        Map<String, Object> appCharacterMap = new HashMap<>();
        appCharacterMap.put("main", characterMap);
        appCharacterMap.put("note", noteMap);

        //应用亮点 放入json
        jsonObject.put("appCharacter", appCharacterMap);

        /* 应用范围 */
        List<String> scopeList = new ArrayList<>();
        String[] scopeSplit = appScope.split("\\n");
        for (String str : scopeSplit) {
            scopeList.add(str);
        }
        jsonObject.put("appScope", scopeList);
        /* 更多信息 */
        List<Map> appMoreMaps = new ArrayList<>();
        // more must be a JSON array of objects. Only entries whose type is the string "1" become
        // links with the fixed id ysq_hyper_app; a numeric 1 does not pass equals, and type 2 adds
        // nothing.
        List<Map> maps = JSONArray.parseArray(appMore, Map.class);
        // url外链
        maps.stream().forEach(item -> {
            if ("1".equals(item.get("type"))) {
                Map<String, String> moreMap = new HashMap<>();
                moreMap.put("id", "ysq_hyper_app");
                moreMap.put("name", item.get("name").toString());
                moreMap.put("href", item.get("url").toString());
                appMoreMaps.add(moreMap);
            } else if ("2".equals(item.get("type"))) {
                // 文件部分
            }
        });
        jsonObject.put("appMore", appMoreMaps);

        log.info("应用详情帮助：" + jsonObject);
        return jsonObject.toString();
    }

    /**
     * Copies the rest of the stream into memory in 1024-byte reads until read returns -1. The
     * input is not closed here, and an IOException gives null.
     */
    private static ByteArrayOutputStream cloneInputStream(InputStream input) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 读取缓冲区
            byte[] buffer = new byte[1024];
            // 读取到的字节长度
            int len;
            while ((len = input.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            return baos;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
