package com.teltaza.posdeviceapp.core;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Palliatifs pour des API {@link Process} non disponibles sur les anciennes
 * versions d'Android.
 */
public final class ProcessCompat {

    private ProcessCompat() {
        // Classe utilitaire.
    }

    /**
     * Équivalent de {@code Process.waitFor(long, TimeUnit)} :
     * interroge la valeur de sortie à intervalles réguliers jusqu'à l'échéance.
     *
     * @return true si le processus s'est terminé avant l'échéance
     */
    public static boolean waitFor(Process process, long timeout, TimeUnit unit)
            throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException stillRunning) {
                long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remainingMs <= 0) return false;
                Thread.sleep(Math.min(remainingMs, 50));
            }
        }
    }

    /**
     * Nom du process courant, lu depuis {@code /proc/self/cmdline}, ou null en cas d'échec.
     */
    public static String currentProcessName() {
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int read = in.read(buffer);
            if (read <= 0) return null;
            int end = 0;
            while (end < read && buffer[end] != 0) end++;
            return new String(buffer, 0, end, StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }
}
