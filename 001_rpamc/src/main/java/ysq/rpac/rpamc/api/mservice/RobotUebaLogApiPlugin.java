/*
 * Stores a batch of behaviour log entries, sent under "ueba-logs", as ysq_ueba_log rows through
 * LogORM. Each entry becomes a new object with a generated long id. Its fields are copied
 * according to the descriptors from YsqUebaLogConstant.paramsKeyList, and each value is converted
 * by its declared type. A missing body, a missing batch key and entries that fail to convert all
 * still produce the success result.
 */
package ysq.rpac.rpamc.api.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqUebaLogConstant;
import ysq.rpac.rpamc.common.model.BaseVO;
import ysq.rpac.rpamc.common.model.ISearchApiResultVO;
import ysq.rpac.rpamc.common.utils.DateUtils;

public class RobotUebaLogApiPlugin implements IBillWebApiPlugin {
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public String getVersion() {
        return "2.0";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        ISearchApiResultVO apiResult = new ISearchApiResultVO();
        apiResult.setCode(0);
        apiResult.setMsg(BaseVO.SUCCESS);

        Map<String, Object> params = ctx.getData();
        // With no body or no batch key, success is returned and nothing is written.
        if (null == params) {
            return apiResult;
        }

        Object logArrObj = params.get("ueba-logs");
        if (null == logArrObj) {
            return apiResult;
        }

        List<DynamicObject> objToDbList = new ArrayList<>();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ysq_ueba_log");

        // Each descriptor holds the request key, the entity field and the type name; date
        // descriptors add a fourth element, the pattern passed to DateUtils.parseDate.
        List<String[]> keyList = YsqUebaLogConstant.paramsKeyList();

        // This is an unchecked cast outside the per-entry try, so a batch value that is not a list
        // of maps is not caught here.
        List<Map<String,Object>> logList = (List<Map<String,Object>>)logArrObj;
        for(Map<String,Object> oneLog : logList){
            try {
                DynamicObject dynamicObject = new DynamicObject(entityType);
                // The primary key is set directly because the rows go straight to LogORM.insert.
                dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());

                for(String[] oneKey : keyList){
                    String paramKey = oneKey[0];
                    String keyFlg = oneKey[1];
                    String dataType = oneKey[2];

                    // Keys absent from the entry are skipped and leave the field at its default;
                    // type names other than string, integer and date are ignored.
                    if(!oneLog.containsKey(paramKey)){
                        continue;
                    }

                    if ("string".equals(dataType)) {
                        String val = MapUtils.getString(oneLog, paramKey);
                        // Blank strings are not stored.
                        if (StringUtils.isNotBlank(val)) {
                            dynamicObject.set(keyFlg, val);
                        }
                    } else if ("integer".equals(dataType)) {
                        Integer val = MapUtils.getInteger(oneLog, paramKey);
                        if (null != val) {
                            dynamicObject.set(keyFlg, val);
                        }
                    } else if ("date".equals(dataType)) {
                        String dateStr = MapUtils.getString(oneLog, paramKey);
                        Date dateVal = DateUtils.parseDate(dateStr, oneKey[3]);
                        // A null from parseDate leaves the date field unset.
                        if (null != dateVal) {
                            dynamicObject.set(keyFlg, dateVal);
                        }
                    }
                }

                objToDbList.add(dynamicObject);
            }catch(Exception e){
                // An entry that throws is logged at info and left out, because it is added only
                // after all its fields are copied; the rest of the batch continues.
                log.info(e.getMessage());
            }
        }

        // All converted entries go in one insert call, which is skipped when no entry converted.
        if(!objToDbList.isEmpty()){
            LogORM logORM = LogORM.create();
            logORM.insert(objToDbList);
        }

        return apiResult;
    }

}
