/*
 * Writes the listed regular files into one ZIP archive, one entry per file, reusing a single 8 KB
 * buffer for every copy; paths that are not regular files are skipped without error.
 */
package com.teltaza.posdeviceapp.remote.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ZipUtil {

    private ZipUtil() {
    }

    static void zip(List<File> files, File zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                if (!file.isFile()) continue;
                // The entry name is the bare file name, so the archive is flat with no folders.
                zos.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream fis = new FileInputStream(file)) {
                    int read;
                    while ((read = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, read);
                    }
                }
                zos.closeEntry();
            }
        }
    }
}
