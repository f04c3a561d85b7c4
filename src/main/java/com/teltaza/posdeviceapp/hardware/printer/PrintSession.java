package com.teltaza.posdeviceapp.hardware.printer;

import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.hardware.usb.UsbPermissionGate;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * File d'attente d'impression : tout ce qui touche au matériel d'impression passe par
 * ici (thread unique), donc les impressions ne se chevauchent jamais.
 *
 * Si un travail dépasse le délai, on remplace l'exécuteur lui-même par un tout neuf :
 * le thread bloqué peut finir dans son coin, et le travail suivant n'en est pas otage.
 */
public class PrintSession {
    private static final String TAG = "PrintSession";
    /** Très au-dessus du timeout USB (20s). */
    private static final long PRINT_TIMEOUT_SECONDS = 30;

    private final UsbPermissionGate permissionGate;
    /**
     * This field is volatile because a timeout replaces it from the calling thread, and later
     * submits from other threads must see the new executor.
     */
    private volatile ExecutorService executor = Executors.newSingleThreadExecutor();

    public PrintSession(UsbPermissionGate permissionGate) {
        this.permissionGate = permissionGate;
    }

    /**
     * Exécute un travail d'impression sur le thread dédié et bloque l'appelant
     * jusqu'à la fin.
     */
    public void execute(Callable<Void> job) throws Exception {
        Future<Void> submitted = executor.submit(job);
        try {
            // The caller blocks for up to 30 s. On timeout the job is not cancelled and keeps
            // running on the old thread. An InterruptedException from get propagates unchanged.
            submitted.get(PRINT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            PosLogger.e(TAG, "Impression bloquée au-delà de " + PRINT_TIMEOUT_SECONDS
                    + "s (pilote USB probablement coincé) — abandon, remplacement de la file d'attente", e);
            // L'ancien thread est peut-être encore bloqué dans son appel au pilote —
            // on n'attend pas : une file neuve le relaie.
            ExecutorService stuck = executor;
            executor = Executors.newSingleThreadExecutor();
            // L'ancienne file s'arrête dès que le travail coincé se termine.
            stuck.shutdown();
            // Le travail coincé n'a pas pu refermer l'opération USB : on le fait à sa place.
            permissionGate.afterUsbOperation();
            throw e;
        } catch (ExecutionException e) {
            // Unwraps the job's own exception, for example a PrinterStateException or an
            // IOException, so callers see it directly. An Error stays wrapped in the
            // ExecutionException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        }
    }
}
