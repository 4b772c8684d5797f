/*
 * Uploads an input stream to the platform's attachment file service and returns the path the
 * service reports. A blank name is replaced by a random one. The storage path is built from the
 * current request's tenant and account and a newly generated long id.
 */
package ysq.rpac.rpamc.common.servicehelper;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 云文件操作帮助类
 */
public class KdFileServiceHelper {

    private static Log log = LogFactory.getLog(KdFileServiceHelper.class);

    /**
     * 上传附件
     * @param is 文件输入流
     * @param fileName 文件名
     * @return 上传后返回的文件地址，失败时为null
     */
    public static String uploadFileToBasAttachment(InputStream is,String fileName) {
        //发布到云文件服务器地址
        String uploadPath = null;
        //如果文件名称为空，则随机一个文件名
        if(StringUtils.isBlank(fileName)){
            // For example, a null, empty or all-space name becomes the 32 hex characters of a UUID
            // with hyphens removed, followed by ".ipkg".
            fileName = UUID.randomUUID().toString().replace("-","") + ".ipkg";
        }
        try {
            RequestContext context = RequestContext.get();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            //保存的文件夹地址
            String pathParam = FileNameUtils.getAttachmentFileName(context.getTenantId(), context.getAccountId(), ID.genLongId(), fileName);
            log.info("单据体附件文件保存地址：" + pathParam);
            //新建文件
            FileItem fileItem = new FileItem(fileName,pathParam,is);
            //设置文件路径重复目录自动命名
            fileItem.setCreateNewFileWhenExists(true);
            //上传文件
            uploadPath = fileService.upload(fileItem);
            log.info("上传文件返回的Url"+uploadPath);
            return uploadPath;
        } catch (Exception e) {
            // Exceptions are printed and swallowed, never rethrown, so the caller learns of
            // failure only from the returned value.
            e.printStackTrace();
        }
        return uploadPath;
    }
}
