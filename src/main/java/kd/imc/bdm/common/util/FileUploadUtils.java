/*
 * Deletes a file from the attachment file service by its URL, and does nothing for a null or blank
 * URL.
 */
package kd.imc.bdm.common.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 上传到附件服务的文件
 */
public final class FileUploadUtils {

    private FileUploadUtils() {
    }

    public static void delete(String url) {
        if (StringUtils.isNotBlank(url)) {
            FileServiceFactory.getAttachmentFileService().delete(url);
        }
    }
}
