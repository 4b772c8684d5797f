/*
 * Fixed strings for uploaded and shared files: the allowed extensions, per-category search
 * filters, the file table name, a bill prefix, formal and test type values, user and proc upload
 * sources, separators, brackets and the field keys of a file record. ALLOWED_FILE_TYPE is wrapped
 * with Collections.unmodifiableList, so any change to it throws UnsupportedOperationException,
 * while the category filters are plain ArrayList objects whose final references do not stop their
 * contents from being changed for every reader. List.contains compares with equals, so checks
 * against these lists are case-sensitive: "ZIP" is listed beside "zip", but other upper-case
 * extensions such as "PDF" are not, and COMPRESS_FILTER holds only "zip" and "rar". Each
 * lower-case allowed type falls in exactly one filter, with csv counted under EXCEL_FILTER.
 */
package ysq.rpac.rpamc.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 文件上传下载constant
 */
public class YsqShareFileConstant implements YsqBaseConstant {

    /**
     * 允许上传的文件类型
     */
    public static final List<String> ALLOWED_FILE_TYPE = Collections.unmodifiableList(
            Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "pdf", "jpg", "jpeg", "png", "bmp", "zip", "ZIP", "rar", "csv"));
    /**
     * 搜索过滤  DOC
     */
    public static final ArrayList<String> DOC_FILTER = new ArrayList<>(Arrays.asList("doc", "docx"));
    /**
     * 搜索过滤  EXCEL
     */
    public static final ArrayList<String> EXCEL_FILTER = new ArrayList<>(Arrays.asList("xls", "xlsx", "csv"));
    /**
     * 搜索过滤 PPT
     */
    public static final ArrayList<String> PPT_FILTER = new ArrayList<>(Arrays.asList("ppt", "pptx"));
    /**
     * 搜索过滤 TEXT
     */
    public static final ArrayList<String> TEXT_FILTER = new ArrayList<>(Arrays.asList("txt"));
    /**
     * 搜索过滤 PDF
     */
    public static final ArrayList<String> PDF_FILTER = new ArrayList<>(Arrays.asList("pdf"));
    /**
     * 搜索过滤 PICTURE
     */
    public static final ArrayList<String> PICTURE_FILTER = new ArrayList<>(Arrays.asList("jpg", "jpeg", "png", "bmp"));
    /**
     * 搜索过滤 COMPRESS
     */
    public static final ArrayList<String> COMPRESS_FILTER = new ArrayList<>(Arrays.asList("zip", "rar"));

    /**
     * 文件表表名
     */
    public static final String YSQ_RPA_SHARE_FILE = "ysq_rpa_sfile";

    /**
     * 文件单号
     */
    public static final String YSQ_SHARE_FILE_BILL_FIN = "RPAsfile";

    /**
     * 正式
     */
    public static final String FILE_TYPE_FORMAL = "official";
    /**
     * 测试
     */
    public static final String FILE_TYPE_TEST = "test";

    /**
     * 用户类型上传
     */
    public static final String UP_TYPE_USER = "user";

    /**
     * 机器人类型上传
     */
    public static final String UP_TYPE_PROC = "proc";

    /**
     * 文件tag分隔符
     */
    public static final String FILE_TAG_SPLIT = ",";
    /**
     * 文件类型分隔符
     */
    public static final String FILE_TYPE_SPLIT = ".";
    /**
     * 左括号
     */
    public static final String INDEX_LEFT = "(";
    /**
     * 右括号
     */
    public static final String INDEX_RIGHT = ")";

    /**
     * 文件名称
     */
    public static final String YSQ_FILE_NAME = "ysq_file_name";

    /**
     * 小写文件名称
     */
    public static final String YSQ_FILE_NAME_LOW = "ysq_file_name_low";

    /**
     * 用户名称
     */
    public static final String YSQ_USER_NAME = "ysq_user_name";

    /**
     * 文件大小
     */
    public static final String YSQ_FILE_SIZE = "ysq_file_size";

    /**
     * 文件描述
     */
    public static final String YSQ_FILE_DESC = "ysq_file_desc";

    /**
     * 文件类型
     */
    public static final String YSQ_FILE_TYPE = "ysq_file_type";

    /**
     * 是否第三方公共文件
     */
    public static final String YSQ_IS_THIRD = "ysq_is_third";

    /**
     * 标签
     */
    public static final String YSQ_FILE_TAG = "ysq_file_tag";

    /**
     * 创建人名称
     */
    public static final String YSQ_CREATE_USER_NAME = "ysq_create_user_name";

    /**
     * 部门id
     */
    public static final String YSQ_ORG_ID = "ysq_org_id";

    /**
     * 部门名称
     */
    public static final String YSQ_CUR_ORG_NAME = "ysq_cur_org_name";

    /**
     * 作业编码
     */
    public static final String YSQ_JOB_NO = "ysq_job_no";

    /**
     * 计划名称
     */
    public static final String YSQ_SCH_NAME = "ysq_sch_name";

    /**
     * 流程编码
     */
    public static final String YSQ_PROC_CODE = "ysq_proc_code";

    /**
     * 流程名称
     */
    public static final String YSQ_PROC_NAME = "ysq_proc_name";

    /**
     * 机器人编码
     */
    public static final String YSQ_AGENT_NO = "ysq_agent_no";

    /**
     * 机器人名称
     */
    public static final String YSQ_AGENT_ALIAS = "ysq_agent_alias";

    /**
     *  机器人类型
     */
    public static final String YSQ_AGENT_TYPE = "ysq_agent_type";

    /**
     *  上次操作类型
     */
    public static final String YSQ_LAST_OPER_TYPE = "ysq_last_oper_type";

    /**
     *  上次操作时间
     */
    public static final String YSQ_LAST_OPER_TIME = "ysq_last_oper_time";

    /**
     *  文件来源类型  WEB分享/LOCAL提取
     */
    public static final String YSQ_FILE_CREATE_TYPE = "ysq_file_create_type";

    /**
     *  用户id
     */
    public static final String YSQ_SOURCE_USER_ID = "ysq_source_user_id";

    /**
     *  操作描述（用于区别分发）
     */
    public static final String YSQ_OPT_DESC = "ysq_opt_desc";

    /**
     *  来源流程编码
     */
    public static final String YSQ_SOUR_PROC_CODE = "ysq_sour_proc_code";

    /**
     *  操作人
     */
    public static final String YSQ_OPERATOR = "ysq_operator";


    /**
     *  文件个数
     */
    public static final String YSQ_FILE_COUNT = "ysq_file_count";

    /**
     * 查询字段
     *
     * @return 字段集合
     */
    public static String selAllFileds() {
        // Starts with "id" and the columns org, creator, modifier, createtime and modifytime,
        // written as literals because this class declares no constants for them, then appends each
        // file key with a leading comma, so the result begins
        // "id,org,creator,modifier,createtime,modifytime,ysq_file_name,ysq_user_name,ysq_file_name_low".
        // The user name is appended before the lower-case file name, unlike the declaration order
        // above. YSQ_FILE_COUNT and the table name are declared but not appended, so a read that
        // needs the file count must name that key itself. Code that splits this string or reads it
        // by position depends on the order of the append calls.
        StringBuilder allFileds = new StringBuilder();
        //主键
        allFileds.append("id");
        //库组织
        allFileds.append("," + "org");
        //创建人
        allFileds.append("," + "creator");
        //修改人
        allFileds.append("," + "modifier");
        //创建时间
        allFileds.append("," + "createtime");
        //修改时间
        allFileds.append("," + "modifytime");
        //文件名称
        allFileds.append("," + YSQ_FILE_NAME);
        // 用户名称
        allFileds.append("," + YSQ_USER_NAME);
        // 小写文件名称
        allFileds.append("," + YSQ_FILE_NAME_LOW);
        // 文件大小
        allFileds.append("," + YSQ_FILE_SIZE);
        //文件描述
        allFileds.append("," + YSQ_FILE_DESC);
        //文件类型
        allFileds.append("," + YSQ_FILE_TYPE);
        //是否第三方公共文件
        allFileds.append("," + YSQ_IS_THIRD);
        //标签
        allFileds.append("," + YSQ_FILE_TAG);
        //创建人名称
        allFileds.append("," + YSQ_CREATE_USER_NAME);
        //部门id
        allFileds.append("," + YSQ_ORG_ID);
        //部门名称
        allFileds.append("," + YSQ_CUR_ORG_NAME);
        //作业编号
        allFileds.append("," + YSQ_JOB_NO);
        //计划名称
        allFileds.append("," + YSQ_SCH_NAME);
        //流程编码
        allFileds.append("," + YSQ_PROC_CODE);
        //流程名称
        allFileds.append("," + YSQ_PROC_NAME);
        //机器人编码
        allFileds.append("," + YSQ_AGENT_NO);
        //机器人名称
        allFileds.append("," + YSQ_AGENT_ALIAS);
        //机器人类型
        allFileds.append("," + YSQ_AGENT_TYPE);
        // 上次操作类型
        allFileds.append("," + YSQ_LAST_OPER_TYPE);
        // 上次操作时间
        allFileds.append("," + YSQ_LAST_OPER_TIME);
        //  文件来源类型  WEB分享/LOCAL提取
        allFileds.append("," + YSQ_FILE_CREATE_TYPE);
        //  用户id
        allFileds.append("," +YSQ_SOURCE_USER_ID);
        // 操作描述（用于区别分发）
        allFileds.append("," +YSQ_OPT_DESC);
        //  来源流程编码
        allFileds.append("," +YSQ_SOUR_PROC_CODE);
        //  操作人
        allFileds.append("," +YSQ_OPERATOR);

        // Every call builds a fresh string from constants only, so the text is the same on each
        // call, ends in ",ysq_operator" and has no trailing comma. The keys ysq_sch_name,
        // ysq_proc_code and ysq_proc_name carry the same text as the like-named keys in
        // YsqScheduleConstant, but they are separate constants, so changing the value of one does
        // not change the other.
        return allFileds.toString();
    }

}
