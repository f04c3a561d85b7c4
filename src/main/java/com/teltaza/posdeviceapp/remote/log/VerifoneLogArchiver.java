package com.teltaza.posdeviceapp.remote.log;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Assemble l'archive ZIP du dossier logs du projet Verifone.
 *
 * <p>Les logs se trouvent en mémoire interne dans {@link #LOGS_DIR_NAME} : on scanne simplement
 * ce dossier et on zippe les fichiers les plus récents dans la limite de
 * {@link #MAX_UNCOMPRESSED_BYTES}.
 */
public final class VerifoneLogArchiver {

    private static final String LOGS_DIR_NAME = "logs";

    /**
     * Limite sur la taille <em>non compressée</em> totale des fichiers de log inclus dans l'archive.
     */
    static final long MAX_UNCOMPRESSED_BYTES = 25L * 1024 * 1024;

    private VerifoneLogArchiver() {
    }

    public static File buildArchive(Context context) throws IOException {
        File logsDir = new File(context.getFilesDir(), LOGS_DIR_NAME);
        File zipFile = File.createTempFile("verifone_logs_", ".zip", context.getCacheDir());
        ZipUtil.zip(newestWithinBudget(listFiles(logsDir), MAX_UNCOMPRESSED_BYTES), zipFile);
        return zipFile;
    }

    /**
     * Supprime les fichiers de {@link #LOGS_DIR_NAME}.
     */
    public static void clear(Context context) {
        // Deletes only direct children. A non-empty subdirectory stays, because File.delete fails
        // on it.
        for (File file : listFiles(new File(context.getFilesDir(), LOGS_DIR_NAME))) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Sélectionne les fichiers les plus récents (par date de modification, les plus récents en
     * premier) dont la taille <em>non compressée</em> cumulée reste dans {@code maxUncompressedBytes}.
     * Garantit toujours au moins un fichier si {@code files} est non vide, même s'il dépasse à lui seul
     * la limite.
     */
    static List<File> newestWithinBudget(List<File> files, long maxUncompressedBytes) {
        List<File> sorted = new ArrayList<>();
        for (File file : files) {
            // Only regular files are kept, so directories take no part in the sort or the budget.
            if (file.isFile()) sorted.add(file);
        }
        sorted.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        List<File> selected = new ArrayList<>();
        long total = 0;
        for (File file : sorted) {
            // Stops at the first file that exceeds the budget, even if older ones are smaller. The
            // first file is always taken. Example with a 10 MB budget and files of 6, 3 and 4 MB:
            // the totals are 6, then 9, then 13, which stops.
            if (total + file.length() > maxUncompressedBytes && !selected.isEmpty()) break;
            selected.add(file);
            total += file.length();
        }
        return selected;
    }

    private static List<File> listFiles(File dir) {
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        // listFiles returns null for a missing directory. The list is then empty, which gives an
        // archive with no entries.
        if (children != null) files.addAll(Arrays.asList(children));
        return files;
    }
}
