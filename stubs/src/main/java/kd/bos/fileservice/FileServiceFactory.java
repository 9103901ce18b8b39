// Stand-in of the Kingdee platform (kd.bos): gives the file services.
package kd.bos.fileservice;

public final class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
