/*
 * A mutable, serializable bean that names one application parameter file by its parameter name,
 * file name and file path. All three are plain strings with no checks, so any of them may be null
 * or empty.
 */
package ysq.rpac.rpamc.common.model.dto;

import java.io.Serializable;

/**
 * 应用参数文件：参数名、文件名和文件路径，JSON 键即属性名。
 */
public class ParamDTO implements Serializable {

    /**
     * The fixed serial version keeps Java-serialized copies readable after compatible changes to
     * the fields.
     */
    private static final long serialVersionUID = 1L;

    private String paramName;
    private String fileName;
    private String filePath;

    public ParamDTO() {
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
