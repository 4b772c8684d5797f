/*
 * Describes one script parameter and defines three groups of string constants around it. The first
 * group is attribute keys prefixed ysq_params_. The second is client-side key names such as Name,
 * Type and Value. The third is the allowed values of the parameter type. The instance fields hold
 * one parameter's name, description, type, default value, required flag, help text, child node,
 * item position and file extension, all as Strings with plain getters and setters. Nothing in this
 * class converts between the two key sets; it only supplies the names.
 */
package ysq.rpac.rpamc.common.model;

public class ParamsVo {

    public static final String KEY_PARAMS_NAME = "ysq_params_name";
    public static final String KEY_PARAMS_DESC = "ysq_params_desc";
    public static final String KEY_PARAMS_TYPE = "ysq_params_type";
    public static final String KEY_PARAMS_DEFVALUE = "ysq_params_def_value";
    public static final String KEY_PARAMS_REQUIRED = "ysq_params_required";
    public static final String KEY_PARAMS_HELP = "ysq_params_help";

    //积木excel_cell参数 展示用文件名
    public static final String KEY_PARAMS_FILE_NAME = "key_params_file_name";


    /**
     * Client key names are case-sensitive. CLIENT_PARAMS_NAME and CLIENT_PARAMS_CHILDNODE_NAME are
     * both "Name", so code that compares against these values cannot tell the two apart.
     */
    public static final String CLIENT_PARAMS_NAME = "Name";
    public static final String CLIENT_PARAMS_DESC = "Desc";
    public static final String CLIENT_PARAMS_TYPE = "Type";
    public static final String CLIENT_PARAMS_DEFVALUE = "Value";
    public static final String CLIENT_PARAMS_REQUIRED = "IsEmpty";
    public static final String CLIENT_PARAMS_HELP = "Help";
    public static final String CLIENT_PARAMS_CELL = "Cell";
    public static final String CLIENT_PARAMS_SHEETNAME = "SheetName";
    public static final String CLIENT_PARAMS_CELL1 = "Cell1";
    public static final String CLIENT_PARAMS_CELL2 = "Cell2";
    public static final String CLIENT_PARAMS_CHILDNODE = "ChildNode";
    public static final String CLIENT_PARAMS_CHILDNODE_NAME = "Name";
    public static final String CLIENT_FILE_EXT_NAME = "FileExtName";
    public static final String CLIENT_TEMP_FILE = "TempFile";
    public static final String CLIENT_ITEMPOS = "ItemPos";

    /**
     * Values expected in paramsType. Comparing with equals is case-sensitive, so "int" matches
     * TYPE_INT but "Int" matches none of these.
     */
    public static final String TYPE_INT = "int";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_FLOAT = "float";
    public static final String TYPE_PATH = "path";
    /**
     * The stored value is "passwd", not "password", so a type string spelled out in full does not
     * match this constant.
     */
    public static final String TYPE_PASSWORD = "passwd";
    public static final String TYPE_FILE = "file";

    //excel范围选择框
    public static final String TYPE_EXCEL_RANGE = "excel_range";
    //积木下拉框
    public static final String TYPE_SELECT = "select";
    //积木excel选择框
    public static final String TYPE_EXCEL_CELL = "excel_cell";
    //积木文件选择框
    public static final String TYPE_CFILE = "cfile";
    //积木多选框
    public static final String TYPE_CHECKBOX = "checkbox";


    /**
     * Each field is an unconstrained String, so null and any spelling are possible, and no setter
     * checks the value.
     */
    private String paramsName;
    private String paramsDesc;
    private String paramsType;
    private String paramsDefValue;
    /**
     * The required flag is kept as a String rather than a boolean. This class fixes neither its
     * accepted spellings nor a default, and it starts as null.
     */
    private String paramsRequired;
    private String paramsHelp;

    private String childNode;

    private String itemPos;
    private String fileExtName;


    public String getFileExtName() {
        return fileExtName;
    }

    public void setFileExtName(String fileExtName) {
        this.fileExtName = fileExtName;
    }

    public String getItemPos() {
        return itemPos;
    }

    public void setItemPos(String itemPos) {
        this.itemPos = itemPos;
    }

    public String getChildNode() {
        return childNode;
    }

    public void setChildNode(String childNode) {
        this.childNode = childNode;
    }

    public String getParamsHelp() {
        return paramsHelp;
    }

    public void setParamsHelp(String paramsHelp) {
        this.paramsHelp = paramsHelp;
    }

    public String getParamsName() {
        return paramsName;
    }

    public void setParamsName(String paramsName) {
        this.paramsName = paramsName;
    }

    public String getParamsDesc() {
        return paramsDesc;
    }

    public void setParamsDesc(String paramsDesc) {
        this.paramsDesc = paramsDesc;
    }

    public String getParamsType() {
        return paramsType;
    }

    public void setParamsType(String paramsType) {
        this.paramsType = paramsType;
    }

    public String getParamsDefValue() {
        return paramsDefValue;
    }

    public void setParamsDefValue(String paramsDefValue) {
        this.paramsDefValue = paramsDefValue;
    }

    public String getParamsRequired() {
        return paramsRequired;
    }

    public void setParamsRequired(String paramsRequired) {
        this.paramsRequired = paramsRequired;
    }
}
