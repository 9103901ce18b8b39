/*
 * Layout file formats of invoices. Each constant carries its lowercase extension without the dot;
 * for example, PDF gives "pdf".
 */
package kd.imc.bdm.common.constant;

/**
 * 发票版式文件类型
 */
public enum FileType {

    PDF("pdf"),

    OFD("ofd"),

    XML("xml"),

    JPG("jpg");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * 文件扩展名，小写、不带点
     */
    public String getFileExtension() {
        return fileExtension;
    }
}
