// Stand-in of the Kingdee platform (kd.bos): attachments of a data row. Their files are kept by the file service; the
// records are store rows of bos_attachment (formid, pk, attachkey and the fields of the uploaded map, e.g. name, url).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    /** Moves a temporary file into the file service and returns its path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String name) {
        String path = "/" + appId + "/" + formId + "/" + pk + "/" + name;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            FileServiceFactory.getAttachmentFileService().save(path, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject("bos_attachment");
            for (Map.Entry<String, Object> e : attachment.entrySet()) {
                if (!"id".equals(e.getKey())) {
                    row.set(e.getKey(), e.getValue());
                }
            }
            row.set("formid", formId);
            row.set("pk", String.valueOf(pk));
            row.set("attachkey", attachKey);
            DataStore.save(row);
        }
    }

    /** The attachments as uploaded, each with "relativeUrl", its path in the file service. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("pk", "=", String.valueOf(pk)).and("attachkey", "=", attachKey);
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : DataStore.select("bos_attachment", filter.toArray())) {
            Map<String, Object> attachment = new LinkedHashMap<>(row.values());
            attachment.put("relativeUrl", row.getString("url"));
            list.add(attachment);
        }
        return list;
    }
}
