/*
 * Bundles the filters and paging of a shared-file query, set once by the constructor and read
 * through getters only.
 */
package ysq.rpac.rpamc.common.model;

/**
 * 共享文件查询条件。page 从 0 开始，size 为每页条数。
 */
public class FileQueryVO {

    private String fileName;
    private String upType;
    private String jobNo;
    /**
     * Zero-based, so with size 20, page 0 covers rows 0 to 19 and page 2 starts at row 40 (page ×
     * size).
     */
    private Integer page;
    private Integer size;
    private String fileTag;

    /**
     * Accepts nulls without checks; unboxing a null page or size throws NullPointerException.
     */
    public FileQueryVO(String fileName, String upType, String jobNo, Integer page, Integer size, String fileTag) {
        this.fileName = fileName;
        this.upType = upType;
        this.jobNo = jobNo;
        this.page = page;
        this.size = size;
        this.fileTag = fileTag;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUpType() {
        return upType;
    }

    public String getJobNo() {
        return jobNo;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getSize() {
        return size;
    }

    public String getFileTag() {
        return fileTag;
    }
}
