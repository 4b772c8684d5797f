/*
 * Compares dotted numeric version strings segment by segment and uses that order to find the
 * highest version recorded for a process code.
 */
package ysq.rpac.rpamc.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import ysq.rpac.rpamc.common.constant.YsqProcessVerConstant;

public class VersionUtil {
    /**
     * Returns 1, -1 or 0. Each pass parses the next dot-separated segment of both strings into an
     * int, using 0 once a string is exhausted. So "1.2" equals "1.2.0", "1.10" is greater than
     * "1.9", and "1.01" equals "1.1".
     */
    public static int compare(String v1, String v2) {
        int n = v1.length(), m = v2.length();

        // 指向当前比较的数字段的下标
        int i = 0, j = 0;

        while (i < n || j < m) {//遍历所有字符，结束条件是：n==i&&m==j（对应i>=n&&j>=m）

            // 当前数字段（字符 '.' 之前的数字）的数值
            int x = 0, y = 0;
            while (i < n && v1.charAt(i) != '.')
                x = x * 10 + v1.charAt(i++) - '0';
            // Skips the dot. The index may pass the end, which the loop conditions allow for.
            i++;
            while (j < m && v2.charAt(j) != '.')
                y = y * 10 + v2.charAt(j++) - '0';
            j++;

            // 一旦当前对应的数字段不相等即可返回比较结果
            if (x != y)
                return x > y ? 1 : -1;
        }
        return 0;
    }


    /**
     * Queries every version row whose ysq_proc_code matches and keeps the largest ysq_proc_ver.
     * Starting from "0", the method returns "0" when no rows match or no version compares above
     * zero.
     */
    public static String latestVersion(String procCode){
        String latestVersion="0";
        QFilter codeFilter = new QFilter("ysq_proc_code", "=", procCode);
        DynamicObjectCollection query = QueryServiceHelper.query("ysq_rpa_process_ver", YsqProcessVerConstant.selAllFileds(),
                new QFilter[]{codeFilter});
        for (DynamicObject dynamicObject : query) {
            if(compare(dynamicObject.get("ysq_proc_ver").toString(), latestVersion)>0){
                latestVersion = dynamicObject.get("ysq_proc_ver").toString();
            }
        }
        return latestVersion;
    }

    public static void main(String[] args) {
        System.out.println(compare("1.001.ab", "1.00000001.ac"));
    }
}
