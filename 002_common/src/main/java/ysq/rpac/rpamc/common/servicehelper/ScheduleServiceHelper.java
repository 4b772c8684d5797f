/*
 * Checks and updates process schedule records. checkSchParam parses a schedule parameter string
 * and reports whether any required parameter has no default value. uploadSchdule loads every
 * schedule record for a process code and points each one at a new process id and version. It also
 * stores the parameter string, re-encoded by the file utility, on each record.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import ysq.rpac.rpamc.common.constant.YsqScheduleConstant;
import ysq.rpac.rpamc.common.model.ParamsVo;
import ysq.rpac.rpamc.common.utils.IsearchFileUtils;

/**
 * @description: 调度信息相关ServiceHelper
 */
public class ScheduleServiceHelper {

    public static Log log = LogFactory.getLog(ScheduleServiceHelper.class);

    /**
     * @description 检查调度实例参数
     * @param param
     * @return boolean 是否必录没填值，true-必录没有值，false-必录已有值
     */
    public static boolean checkSchParam(String param){
        // Parsing is delegated to IsearchFileUtils.analysisParam, and the loop walks the parsed
        // list directly.
        List<ParamsVo> paramsVos = IsearchFileUtils.analysisParam(param);
        for(ParamsVo paramsVo:paramsVos){
            // A required flag of exactly "1" plus a blank default fails the check. Null, empty and
            // whitespace-only defaults all count as blank. For example, a parameter with required
            // "1" and default "" makes the method return true at once.
            if(StringUtils.equals("1",paramsVo.getParamsRequired()) && StringUtils.isBlank(paramsVo.getParamsDefValue())){
                return true;
            }
        }
        // This is reached when no required parameter lacks a default, including when the parsed
        // list is empty.
        return false;
    }

    /**
     * @description 将最新流程版本更新到调度中
     */
    public static void uploadSchdule(String procCode,Long procId,String procVer,String param){
        log.info("更新调度信息方法入参：procCode"+procCode+",procId:"+procId+",procVer:"+procVer+",param:"+param);
        try{
            // The filter matches on process code alone, so every schedule of that process is
            // repointed, not just one record.
            QFilter qFilter = new QFilter("ysq_proc_code","=",procCode);
            DynamicObject[] load = BusinessDataServiceHelper.load(
                    "ysq_process_schedule",
                    YsqScheduleConstant.selAllFileds(),
                    new QFilter[]{qFilter}
            );
            if(load != null && load.length > 0){
                // A blank param is stored unchanged; only non-blank text is passed through
                // paramsBase64.
                String paramBase64 = param;
                if(StringUtils.isNotBlank(param)){
                    paramBase64 = IsearchFileUtils.paramsBase64(param);
                }
                for(DynamicObject sch : load){
                    sch.set("ysq_proc_fid",procId);
                    sch.set("ysq_proc_ver",procVer);
                    sch.set("ysq_sch_param_tag",paramBase64);
                }
                // All the loaded records are written back in one batch after each has been
                // changed.
                SaveServiceHelper.update(load);
            }
        }catch (Exception e){
            // Any failure is logged with its message only and is not rethrown. The caller cannot
            // tell whether the update happened, and the end-of-method log line still runs.
            log.warn("更新调度信息方法异常，异常信息："+ e.getMessage());
        }
        log.info("更新调度信息方法结束");
    }

}
