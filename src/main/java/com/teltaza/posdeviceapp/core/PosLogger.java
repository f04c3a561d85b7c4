package com.teltaza.posdeviceapp.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger dual-écriture : {@link Log#d}/{@link Log#i}/{@link Log#w}/{@link Log#e}
 * d'un côté (visible dans logcat), fichier local rotatif de l'autre.
 *
 * Rotation gérée par le {@link FileHandler} lui-même (3 fichiers × 5 Mo).
 */
public final class PosLogger {

    /** Préfixé à tous les tags Logcat. */
    private static final String DEFAULT_TAG = "PosDeviceApp";

    /** Chemin géré par le JUL FileHandler : {@code poslog.log}, {@code poslog.log.1}, etc. */
    public static final String FILE_NAME = "poslog.log";

    private static final int FILE_SIZE_BYTES = 5 * 1024 * 1024;

    /** Nombre de fichiers conservés (rotation par le FileHandler). */
    public static final int FILE_COUNT = 3;

    // volatile : lus sans verrou par les méthodes de log et flush().
    private static volatile Logger fileLogger;
    private static volatile FileHandler fileHandler;

    private PosLogger() {
        // Statique uniquement.
    }

    /**
     * Initialise le fichier de log. Idempotent : un second appel est ignoré.
     * Seul le process principal écrit dans le fichier.
     */
    public static synchronized void init(Context context) {
        if (fileLogger != null) return;
        if (!context.getPackageName().equals(ProcessCompat.currentProcessName())) {
            return;
        }
        try {
            Logger logger = Logger.getLogger("PosDeviceApp.file");
            logger.setUseParentHandlers(false);
            logger.setLevel(Level.ALL);

            String filePath = new File(context.getFilesDir(), FILE_NAME).getAbsolutePath();
            FileHandler handler = new FileHandler(filePath, FILE_SIZE_BYTES, FILE_COUNT, true);
            handler.setFormatter(new CompactFormatter());
            handler.setLevel(Level.ALL);

            logger.addHandler(handler);
            fileLogger = logger;
            fileHandler = handler;
        } catch (IOException e) {
            Log.e(DEFAULT_TAG, "Impossible d'initialiser le fichier de log " + FILE_NAME, e);
        }
    }

    /** Force le flush du buffer fichier. */
    public static void flush() {
        FileHandler handler = fileHandler;
        if (handler != null) {
            handler.flush();
        }
    }

    /**
     * Liste des fichiers de log existants (poslog.log, poslog.log.1, …, fichier de verrou si présent).
     */
    public static File[] logFiles(Context context) {
        File[] files = context.getFilesDir().listFiles(
                (dir, name) -> name.startsWith(FILE_NAME));
        return files == null ? new File[0] : files;
    }

    public static void d(String tag, String message) {
        Log.d(DEFAULT_TAG + ":" + tag, message);
        logToFile(Level.FINE, tag, message, null);
    }

    public static void i(String tag, String message) {
        Log.i(DEFAULT_TAG + ":" + tag, message);
        logToFile(Level.INFO, tag, message, null);
    }

    public static void w(String tag, String message) {
        Log.w(DEFAULT_TAG + ":" + tag, message);
        logToFile(Level.WARNING, tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(DEFAULT_TAG + ":" + tag, message, throwable);
        logToFile(Level.SEVERE, tag, message, throwable);
    }

    /**
     * Une ligne par enregistrement : {@code <date> [LEVEL] [Tag] message}, suivie
     * de la stack trace éventuelle.
     */
    private static final class CompactFormatter extends Formatter {

        @Override
        public String format(LogRecord record) {
            StringBuilder sb = new StringBuilder();
            sb.append(new Date(record.getMillis()))
                    .append(" [")
                    .append(record.getLevel())
                    .append("] ")
                    .append(record.getMessage())
                    .append('\n');
            if (record.getThrown() != null) {
                sb.append(Log.getStackTraceString(record.getThrown())).append('\n');
            }
            return sb.toString();
        }
    }

    private static void logToFile(Level level, String tag, String message, Throwable throwable) {
        Logger logger = fileLogger;
        if (logger == null) return;
        LogRecord record = new LogRecord(level, "[" + tag + "] " + message);
        record.setThrown(throwable);
        logger.log(record);
    }
}
