package com.teltaza.posdeviceapp.remote.log;

import android.content.Context;

import com.teltaza.posdeviceapp.core.PosLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Assemble l'archive ZIP des logs de l'application.
 *
 * <p>On vide la file d'écritures de {@link PosLogger} avant de zipper tous les fichiers de
 * {@link PosLogger#logFiles(Context)}.
 */
public final class PosLogArchiver {

    private static final String TAG = "PosLogArchiver";

    private PosLogArchiver() {
    }

    public static File buildArchive(Context context) throws IOException {
        // Runs before flush so the captured lines are written out with the rest.
        captureGeckoConsoleSnapshot();
        PosLogger.flush();

        // Each call creates a new temp file; it is not deleted here.
        File zipFile = File.createTempFile("poslog_", ".zip", context.getCacheDir());
        ZipUtil.zip(Arrays.asList(PosLogger.logFiles(context)), zipFile);
        return zipFile;
    }

    /**
     * Capture un <strong>instantané</strong> du tag {@code GeckoConsole} depuis le buffer logcat
     * Android, et le réécrit dans {@link PosLogger}. On utilise {@code -d} (dump, sans streaming)
     * pour ne lire que le contenu existant puis s'arrêter.
     */
    private static void captureGeckoConsoleSnapshot() {
        try {
            // -d dumps the existing buffer and exits. "*:S" silences every tag except
            // GeckoConsole.
            Process logcat = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d", "-v", "brief", "GeckoConsole:V", "*:S"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    PosLogger.i("GeckoConsole", line);
                }
            } finally {
                // Closes the error and input pipes too.
                logcat.destroy();
            }
        } catch (IOException e) {
            // A failed capture only logs a warning; the archive is still built.
            PosLogger.w(TAG, "Capture logcat GeckoConsole impossible : " + e.getMessage());
        }
    }
}
