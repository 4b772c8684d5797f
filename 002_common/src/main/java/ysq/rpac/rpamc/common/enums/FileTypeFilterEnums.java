/*
 * Maps each file-category code used for filtering, such as "word" or "picture", to a display name
 * and to a list of file types taken from YsqShareFileConstant. Callers turn a code into its list
 * through getFileType, which scans the constants in declaration order.
 */
package ysq.rpac.rpamc.common.enums;

import java.util.ArrayList;

import ysq.rpac.rpamc.common.constant.YsqShareFileConstant;

/**
 * 文件类型
 */
public enum FileTypeFilterEnums {
    Word("word","Word", YsqShareFileConstant.DOC_FILTER),
    Excel("excel","Excel",YsqShareFileConstant.EXCEL_FILTER),
    PPT("ppt","PPT",YsqShareFileConstant.PPT_FILTER),
    Pdf("pdf","Pdf",YsqShareFileConstant.PDF_FILTER),
    Text("text","文本文件",YsqShareFileConstant.TEXT_FILTER),
    Picture("picture","图片", YsqShareFileConstant.PICTURE_FILTER),
    Compress("compress","压缩文件",YsqShareFileConstant.COMPRESS_FILTER);
    private String code;
    private String name;
    private ArrayList<String> fileTypeList;

    FileTypeFilterEnums(String code,String name, ArrayList<String> fileTypeList) {
        this.code = code;
        this.name = name;
        this.fileTypeList = fileTypeList;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the list stored in the constant, not a copy, so any change made through the returned
     * list is seen by every later lookup.
     */
    public ArrayList<String> getFileTypeList() {
        return fileTypeList;
    }

    /**
     * Exact, case-sensitive match on code. "word" returns Word's list, while "Word", an unknown
     * code or null matches nothing and yields null, so callers must handle null.
     */
    public static ArrayList<String> getFileType(String code){
        FileTypeFilterEnums[] values = FileTypeFilterEnums.values();
        for(FileTypeFilterEnums typeFilterEnums :values){
            if(typeFilterEnums.getCode().equals(code)){
                return typeFilterEnums.getFileTypeList();
            }
        }
        return null;
    }


}
