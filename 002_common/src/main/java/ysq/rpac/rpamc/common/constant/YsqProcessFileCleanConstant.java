/*
 * Defines which file extensions the file cleaning feature accepts, groups them by kind, and names
 * the fields of the clean log form, with a helper that lists them for queries. ALLOWED_FILE_TYPE
 * is unmodifiable, and it holds "zip" and "ZIP" but no other upper-case form, so contains("ZIP")
 * is true while contains("PDF") is false. The kind lists are mutable ArrayLists shared by every
 * user of this class. Together they hold each lower-case extension of the allowed list once, and
 * "ZIP" appears only in the allowed list.
 */
package ysq.rpac.rpamc.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 文件清理常量类
 */
public class YsqProcessFileCleanConstant implements YsqBaseConstant {

    /**
     * 允许文件类型
     */
    public static final List<String> ALLOWED_FILE_TYPE = Collections
            .unmodifiableList(Arrays.asList("doc", "docx"
                    , "xls", "xlsx", "ppt", "pptx"
                    , "txt", "pdf", "jpg", "jpeg", "png", "bmp"
                    , "zip", "ZIP", "rar", "csv"));

    /**
     * Word文件类型
     */
    public static final ArrayList<String> DOC_FILTER = new ArrayList<>(Arrays.asList("doc", "docx"));

    /**
     * Excel文件类型
     */
    public static final ArrayList<String> EXCEL_FILTER = new ArrayList<>(Arrays.asList("xls", "xlsx", "csv"));

    /**
     * PPT文件类型
     */
    public static final ArrayList<String> PPT_FILTER = new ArrayList<>(Arrays.asList("ppt", "pptx"));

    /**
     * 文本/TXT文件类型
     */
    public static final ArrayList<String> TEXT_FILTER = new ArrayList<>(Arrays.asList("txt"));

    /**
     * PDF文件类型
     */
    public static final ArrayList<String> PDF_FILTER = new ArrayList<>(Arrays.asList("pdf"));

    /**
     * 图片文件类型
     */
    public static final ArrayList<String> PICTURE_FILTER = new ArrayList<>(Arrays.asList("jpg", "jpeg", "png", "bmp"));

    /**
     * 压缩包文件类型
     */
    public static final ArrayList<String> COMPRESS_FILTER = new ArrayList<>(Arrays.asList("zip", "rar"));

    /**
     * RPA流程文件清理日志表
     */
    public static final String YSQ_PROCESS_FILE_CLEAN = "ysq_process_file_clean";

    /**
     * 文件类型：在允许文件类型内
     */
    public static final String YSQ_FILE_TYPE = "ysq_file_type";

    /**
     * 文件生成类型
     */
    public static final String YSQ_FILE_CREATE_TYPE = "ysq_file_create_type";

    /**
     * 当前组织
     */
    public static final String YSQ_CUR_ORG_NAME = "ysq_cur_org_name";

    /**
     * 流程编码
     */
    public static final String YSQ_PROC_CODE = "ysq_proc_code";

    /**
     * 流程名称
     */
    public static final String YSQ_PROC_NAME = "ysq_proc_name";

    /**
     * 人员姓名
     */
    public static final String YSQ_USER_NAME = "ysq_user_name";

    /**
     * 文件大小
     */
    public static final String YSQ_FILE_SIZE = "ysq_file_size";

    /**
     * 文件数量
     */
    public static final String YSQ_FILE_COUNT = "ysq_file_count";

    /**
     * 文件IDS
     */
    public static final String YSQ_FILE_IDS = "ysq_file_ids";

    /**
     * 查询所有字段
     */
    public static String selAllFileds() {
        // Builds "id,org,creator,modifier,createtime,modifytime," followed by file type, create
        // type, process code, process name, user name, file size, file count and current org name,
        // fourteen names with no trailing comma.
        StringBuilder selectFields = new StringBuilder();
        // 表单主键id
        selectFields.append("id");
        selectFields.append(",");
        selectFields.append("org");
        selectFields.append(",");
        selectFields.append("creator");
        selectFields.append(",");
        selectFields.append("modifier");
        selectFields.append(",");
        selectFields.append("createtime");
        selectFields.append(",");
        selectFields.append("modifytime");
        selectFields.append(",");
        // YSQ_FILE_IDS is never appended, so a query built from this list does not return the file
        // ids.
        selectFields.append(YSQ_FILE_TYPE);
        selectFields.append(",");
        selectFields.append(YSQ_FILE_CREATE_TYPE);
        selectFields.append(",");
        selectFields.append(YSQ_PROC_CODE);
        selectFields.append(",");
        selectFields.append(YSQ_PROC_NAME);
        selectFields.append(",");
        selectFields.append(YSQ_USER_NAME);
        selectFields.append(",");
        selectFields.append(YSQ_FILE_SIZE);
        selectFields.append(",");
        selectFields.append(YSQ_FILE_COUNT);
        selectFields.append(",");
        // The current org name is appended last, after the size and count, not beside org.
        selectFields.append(YSQ_CUR_ORG_NAME);
        return selectFields.toString();
    }

}
