// Stand-in for the host platform: attachments of entity rows, kept as bd_attachment entities
// (bill entity, bill id, panel key, name, size, uid, url) with the files in the file service. An
// attachment's url is a download url carrying the stored file's path ("...?path=<path>").
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import host.EntityStore;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.FileNameUtils;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bd_attachment";
    private static final AtomicLong UIDS = new AtomicLong(System.currentTimeMillis());

    public static String generateUid() {
        return "rc-upload-" + UIDS.incrementAndGet();
    }

    /** Binds files to a row; temp-file urls are first moved into the file service. */
    public static void upload(String entity, Object pk, String panelKey, List<Map<String, Object>> files) {
        for (Map<String, Object> file : files) {
            String name = String.valueOf(file.get("name"));
            String url = String.valueOf(file.get("url"));
            if (isTempUrl(url)) {
                url = saveTempToFileService(url, null, entity, pk, name);
            }
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            att.set("fbilltype", entity);
            att.set("finterid", String.valueOf(pk));
            att.set("fattachmentpanel", panelKey);
            att.set("name", name);
            att.set("size", file.get("size") == null ? 0L : Long.valueOf(file.get("size").toString()));
            att.set("uid", file.get("uid") == null ? generateUid() : file.get("uid").toString());
            att.set("url", downloadUrl(url));
            att.set("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            att.set("description", file.get("description"));
            att.set("creator", RequestContext.get().getCurrUserId());
            att.set("createtime", new Date());
            EntityStore.save(new DynamicObject[]{att});
        }
    }

    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String panelKey) {
        return getAttachments(entity, pk, panelKey, false);
    }

    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String panelKey, boolean withUrl) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject att : rows(entity, pk, panelKey, null)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", att.getPkValue());
            map.put("uid", att.getString("uid"));
            map.put("name", att.getString("name"));
            map.put("size", att.get("size"));
            map.put("url", att.getString("url"));
            map.put("type", att.getString("type"));
            map.put("description", att.get("description"));
            map.put("createdate", att.getDate("createtime"));
            map.put("lastModified", att.getDate("createtime") == null ? null : new java.sql.Timestamp(att.getDate("createtime").getTime()));
            out.add(map);
        }
        return out;
    }

    public static void remove(String entity, Object pk) {
        for (DynamicObject att : rows(entity, pk, null, null)) {
            delete(att);
        }
    }

    public static void remove(String entity, Object pk, Object uid) {
        for (DynamicObject att : rows(entity, pk, null, uid)) {
            delete(att);
        }
    }

    private static void delete(DynamicObject att) {
        EntityStore.deleteByIds(ENTITY, new Object[]{att.getPkValue()});
        if (EntityStore.query(ENTITY, "id", new QFilter[]{new QFilter("url", "=", att.getString("url"))}, null, 1).isEmpty()) {
            FileServiceFactory.getAttachmentFileService().delete(att.getString("url"));
        }
    }

    private static List<DynamicObject> rows(String entity, Object pk, String panelKey, Object uid) {
        QFilter f = new QFilter("fbilltype", "=", entity).and(new QFilter("finterid", "=", String.valueOf(pk)));
        if (panelKey != null) {
            f.and(new QFilter("fattachmentpanel", "=", panelKey));
        }
        if (uid != null) {
            f.and(new QFilter("uid", "=", uid.toString()));
        }
        return List.of(EntityStore.load(ENTITY, null, new QFilter[]{f}, "createtime asc"));
    }

    /** A stored file's path as its download url; urls (with "path=" or a scheme) stay as given. */
    private static String downloadUrl(String url) {
        if (url == null || url.contains("path=") || url.contains("://")) {
            return url;
        }
        return FileService.downloadUrl(url);
    }

    /** The stored file's path in a download url. */
    private static String storedPath(String url) {
        return url == null || !url.contains("path=") ? url : URLDecoder.decode(FileService.pathOf(url), StandardCharsets.UTF_8);
    }

    private static boolean isTempUrl(String url) {
        return url != null && url.contains("tempfile");
    }

    /** Copies a temp file into the file service and returns its stored path. */
    public static String saveTempToFileService(String tempUrl, String appId, String entity, Object pk, String fileName) {
        RequestContext rc = RequestContext.get();
        String path = FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), entity + "/" + pk + "/" + generateUid(), fileName);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
        } catch (IOException e) {
            throw new IllegalStateException("temp file not readable: " + tempUrl, e);
        }
    }

    /** The attachment (bd_attachment row, with its creator) that has this uid, or null. */
    public static DynamicObject getAttCreatorByUID(String uid) {
        DynamicObject[] atts = EntityStore.load(ENTITY, null, new QFilter[]{new QFilter("uid", "=", uid)}, null);
        return atts.length == 0 ? null : atts[0];
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object pk) {
        DynamicObject att = EntityStore.loadById(ENTITY, pk, null);
        return att == null ? null : new AttachmentDto(storedPath(att.getString("url")), att.getString("name"));
    }
}
