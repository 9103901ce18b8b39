/*
 * Writes every regular file under a directory tree into one zip, with entry paths relative to the
 * source directory and joined by "/". Directory entries are not written, so empty subdirectories
 * leave no trace.
 */
package kd.imc.bdm.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩文件
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * 把目录下的文件（含子目录）压缩为zipPath
     */
    public static void fileToZip(File sourceDirectory, String zipPath) throws IOException {
        // try-with-resources closes the stream even on failure, which finishes the archive. An
        // existing file at zipPath is overwritten.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            addFiles(zip, sourceDirectory, "");
        }
    }

    private static void addFiles(ZipOutputStream zip, File directory, String prefix) throws IOException {
        File[] files = directory.listFiles();
        // listFiles returns null for a non-directory or an I/O error, and that branch is then
        // skipped silently. A bad root therefore gives an empty zip.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                // Each file is read whole into memory before it is written.
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
