// Stand-in for the host platform: OpenAPI date formatting (kd.bos.openapi.common.util).
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    public static String convertToStr(String pattern, Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
