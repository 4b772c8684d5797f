package ysq.rpac.rpamc.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * String checks: emptiness, integer text and JSON text.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        // Only null and "" are empty; "  " is not, though isNotBlank is false for it.
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * True only when Integer.parseInt accepts the text, so callers can parse right after.
     */
    public static boolean isStrToNum(String str) {
        if (str == null) {
            return false;
        }
        try {
            // A leading "+" or "-" is accepted. Surrounding spaces, decimals and values outside
            // the int range are rejected.
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True for a JSON object or a JSON array.
     */
    public static boolean isJSON(String str) {
        Object parsed = parse(str);
        return parsed instanceof JSONObject || parsed instanceof JSONArray;
    }

    public static boolean isNotJSON(String str) {
        return !isJSON(str);
    }

    /**
     * True only for a JSON object.
     */
    public static boolean isJsonObject(String str) {
        return parse(str) instanceof JSONObject;
    }

    private static Object parse(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            // A scalar such as "1" parses to a value that is neither a JSONObject nor a JSONArray,
            // so it is not counted as JSON. Any parse failure gives null.
            return JSON.parse(str);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
