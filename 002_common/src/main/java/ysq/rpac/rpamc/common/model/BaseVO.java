package ysq.rpac.rpamc.common.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Messages returned to robots and the designer, and small helpers shared by the VOs that map
 * platform entities.
 */
public class BaseVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SUCCESS = "success";
    public static final String ROBOTNONE = "机器人不存在或commtoken已失效";
    public static final String USERNONE = "用户不存在";
    public static final String NO_LIS = "无可用许可，请联系您的管理员。";
    public static final String PARAMNONE = "参数不能为空";
    public static final String COMMTOKEN_UNUSE = "commtoken已失效";
    public static final String COMMTOKEN_USE = "commtoken有效";
    public static final String JOB_NOT_EXITS = "任务不存在";
    public static final String RPA_JOB_CODE_ISNULL = "任务编号不能为空";
    public static final String RPA_JOB_RUN_ISNULL = "任务执行结果不能为空";
    public static final String RPA_JOB_RUN_NO = "任务执行结果不正确";
    public static final String RPA_JOB_RUN_DESC_LONG = "任务执行结果描述不能超过254个字符";
    public static final String RPA_JOB_RUN_ENDTIME_ERR = "任务结束时间格式不正确";
    public static final String RPA_STATUS_NULL = "机器人状态不能为空";
    public static final String RPA_STATUS_ERROR = "机器人状态不正确";
    public static final String USER_NO_APPLY_ASSISTANT = "当前用户未申请有人值守机器人";
    public static final String USER_NO_APPLY_STUDIO = "当前用户未申请设计器";

    /**
     * Copies src.get(mapKeys[i]) into fields[i] for each position of the two parallel lists. A key
     * that is missing from the map or holds an empty value leaves the field as it is, so a client
     * that does not send a value (for example "id") does not wipe the stored one.
     */
    public static DynamicObject mapTODynamicObject(DynamicObject obj, Map<String, Object> src, List<String> fields, List<String> mapKeys) {
        // Any null argument returns obj untouched, which is null when obj is null.
        if (null == obj || null == src || null == fields || null == mapKeys) {
            return obj;
        }
        // Surplus entries of the longer list are ignored: three fields with two keys copy only the
        // first two.
        int size = Math.min(fields.size(), mapKeys.size());
        for (int i = 0; i < size; i++) {
            Object value = src.get(mapKeys.get(i));
            // ObjectUtils.isEmpty also counts an empty string, collection, map or array as empty,
            // so this method can never set a field to such a value.
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            obj.set(fields.get(i), value);
        }
        return obj;
    }

    /**
     * Id of the "org" reference: the nested object's primary key, or the id itself when the row
     * holds it flat (query results, or a value set as a number). Null when there is no org.
     */
    public static Long getOrgId(DynamicObject obj) {
        if (null == obj) {
            return null;
        }
        return toLong(obj.get("org"));
    }

    protected static Long toLong(Object value) {
        if (null == value) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Other types go through toString: " 42 " gives 42, while "4.2" or "abc" give null rather
        // than an exception.
        String str = value.toString().trim();
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        try {
            return Long.valueOf(str);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    protected static Integer toInteger(Object value) {
        Long longValue = toLong(value);
        // intValue keeps the low 32 bits, so 2147483648 becomes -2147483648.
        return null == longValue ? null : longValue.intValue();
    }

    protected static String toStr(Object value) {
        return null == value ? null : value.toString();
    }

    protected static Date toDate(Object value) {
        // A Date is returned as the same instance, a number counts as epoch milliseconds, and
        // anything else, a date string included, gives null.
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return null;
    }
}
