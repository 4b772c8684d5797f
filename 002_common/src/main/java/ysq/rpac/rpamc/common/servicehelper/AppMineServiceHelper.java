/*
 * Copies one application-center record into a new "my application" record for the current user and
 * saves it. Header fields are copied value for value, a few organisation and status fields get
 * fixed literals, and the new record starts not activated. Version rows are copied only when the
 * input carries the version entry as a collection, so the method accepts both a full
 * application-center object and a flat query row.
 */
package ysq.rpac.rpamc.common.servicehelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqAppCenterConstant;
import ysq.rpac.rpamc.common.constant.YsqAppMineConstant;

/**
 * 我的应用
 */
public class AppMineServiceHelper {

    private static Log log = LogFactory.getLog(AppMineServiceHelper.class);

    private static final String APP_CENTER_VER_ENTRY = "ysq_rpa_app_center_ver";
    private static final String APP_MINE_VER_ENTRY = "ysq_rpa_app_mine_ver";

    private AppMineServiceHelper() {
    }

    /**
     * 由应用中心的应用新增一条我的应用(未导入)。入参可以是完整的应用中心对象，也可以是查询出的平铺行；
     * 只有入参带有版本分录时才复制版本行。
     */
    public static void addAppCenter(DynamicObject appCenter) {
        // A null input saves nothing and throws nothing.
        if (null == appCenter) {
            return;
        }
        String procCode = appCenter.getString(YsqAppCenterConstant.YSQ_PROC_CODE);
        // The current user becomes both creator and modifier.
        Long userId = RequestContext.get().getCurrUserId();

        // The new record's number and name are both set to the process code.
        DynamicObject appMine = BusinessDataServiceHelper.newDynamicObject(YsqAppMineConstant.YSQ_APP_MINE_TABLE);
        appMine.set(YsqAppMineConstant.FNUMBER, procCode);
        appMine.set(YsqAppMineConstant.FNAME, procCode);
        appMine.set(YsqAppMineConstant.CREATORID, userId);
        appMine.set(YsqAppMineConstant.FMODIFIERID, userId);
        // Both org ids are 0, and status, enable and control strategy are fixed literal codes,
        // whatever the source record holds.
        appMine.set(YsqAppMineConstant.FCREATEORGID, 0L);
        appMine.set(YsqAppMineConstant.FORGID, 0L);
        appMine.set(YsqAppMineConstant.FSTATUS, "A");
        appMine.set(YsqAppMineConstant.FENABLE, "1");
        appMine.set(YsqAppMineConstant.CTRLSTRATEGY, "5");
        // Values are copied through get, so each one passes over as the source holds it, null
        // included.
        appMine.set(YsqAppMineConstant.YSQ_APP_NAME, appCenter.get(YsqAppCenterConstant.YSQ_APP_NAME));
        appMine.set(YsqAppMineConstant.YSQ_DEV_COM_CODE, appCenter.get(YsqAppCenterConstant.YSQ_DEV_COM_CODE));
        appMine.set(YsqAppMineConstant.YSQ_DEV_COM_NAME, appCenter.get(YsqAppCenterConstant.YSQ_DEV_COM_NAME));
        appMine.set(YsqAppMineConstant.YSQ_LAST_VERSION, appCenter.get(YsqAppCenterConstant.YSQ_LAST_VERSION));
        appMine.set(YsqAppMineConstant.YSQ_APP_PRICE, appCenter.get(YsqAppCenterConstant.YSQ_APP_PRICE));
        appMine.set(YsqAppMineConstant.YSQ_APP_OPEN_SOURCE, appCenter.get(YsqAppCenterConstant.YSQ_APP_OPEN_SOURCE));
        appMine.set(YsqAppMineConstant.YSQ_APP_SPECIAL, appCenter.get(YsqAppCenterConstant.YSQ_APP_SPECIAL));
        appMine.set(YsqAppMineConstant.YSQ_APP_EXPLAIN, appCenter.get(YsqAppCenterConstant.YSQ_APP_EXPLAIN));
        appMine.set(YsqAppMineConstant.YSQ_APP_LABEL, appCenter.get(YsqAppCenterConstant.YSQ_APP_LABEL));
        appMine.set(YsqAppMineConstant.YSQ_APP_INVOLVE_SYS, appCenter.get(YsqAppCenterConstant.YSQ_APP_INVOLVE_SYS));
        // 应用中心字段名为 use_helper，我的应用为 use_help
        appMine.set(YsqAppMineConstant.YSQ_APP_USE_HELP, appCenter.get(YsqAppCenterConstant.YSQ_APP_USE_HELPER));
        appMine.set(YsqAppMineConstant.YSQ_APP_USE_HELP_TAG, appCenter.get(YsqAppCenterConstant.YSQ_APP_USE_HELPER_TAG));
        appMine.set(YsqAppMineConstant.YSQ_UPDATE_DATE, appCenter.get(YsqAppCenterConstant.YSQ_UPDATE_DATE));
        appMine.set(YsqAppMineConstant.YSQ_APP_RUN_TYPE, appCenter.get(YsqAppCenterConstant.YSQ_APP_RUN_TYPE));
        appMine.set(YsqAppMineConstant.YSQ_PROC_CODE, procCode);
        // 导入应用包后才改为已激活
        appMine.set(YsqAppMineConstant.YSQ_STATUS, YsqAppMineConstant.YSQ_APP_NAME_NO_ACTIVATED);

        // 平铺的查询行不带版本分录，此时版本行留给导入或云更新
        if (appCenter.containsProperty(APP_CENTER_VER_ENTRY)
                && appCenter.get(APP_CENTER_VER_ENTRY) instanceof DynamicObjectCollection) {
            // Each source version row becomes a new row added to the new record's own version
            // entry.
            DynamicObjectCollection centerVers = (DynamicObjectCollection) appCenter.get(APP_CENTER_VER_ENTRY);
            DynamicObjectCollection mineVers = appMine.getDynamicObjectCollection(APP_MINE_VER_ENTRY);
            // Sequence numbers start at 1 for this record and follow the source order: three
            // source versions get 1, 2 and 3.
            int seq = 1;
            for (DynamicObject centerVer : centerVers) {
                DynamicObject mineVer = mineVers.addNew();
                mineVer.set("seq", seq++);
                mineVer.set("ysq_app_ver_code", centerVer.get("ysq_app_ver_code"));
                mineVer.set("ysq_app_update_date", centerVer.get("ysq_app_update_date"));
                mineVer.set("ysq_app_update_content", centerVer.get("ysq_app_update_content"));
                // Every version row carries the same process code as the header.
                mineVer.set("ysq_fk_proc_code", procCode);
            }
        }
        // The header and any added version rows go out in one save call.
        SaveServiceHelper.save(new DynamicObject[]{appMine});
        log.info("流程编号为：{}的应用已加入我的应用", procCode);
    }
}
