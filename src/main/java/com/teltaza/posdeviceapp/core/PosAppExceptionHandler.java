package com.teltaza.posdeviceapp.core;

/**
 * Journalise les exceptions non rattrapées dans {@link PosLogger} avant de les
 * propager au gestionnaire précédent (ou de quitter le processus à défaut).
 *
 * <p>Les exceptions dont la stack trace traverse le code interne du SDK Wynid sont
 * absorbées : le processus est maintenu en vie.
 */
public class PosAppExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "UncaughtException";

    private final Thread.UncaughtExceptionHandler previousHandler;

    public PosAppExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable cause) {
        if (isWynidSdkInternalThread(cause)) {
            PosLogger.e(TAG, "Exception non rattrapée absorbée (thread interne du SDK Wynid, thread="
                    + thread.getName() + ") — processus maintenu en vie, voir CLAUDE.md §payment.verifone.*", cause);
            return;
        }
        PosLogger.e(TAG, "Uncaught exception on thread " + thread.getName(), cause);
        PosLogger.flush();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, cause);
        } else {
            System.exit(2);
        }
    }

    /**
     * True si la stack trace (ou celle d'une cause) traverse un package interne
     * du SDK Wynid.
     */
    private static boolean isWynidSdkInternalThread(Throwable cause) {
        while (cause != null) {
            for (StackTraceElement frame : cause.getStackTrace()) {
                String className = frame.getClassName();
                if (className.startsWith("wynid.")
                        || className.startsWith("wynid_interface.")
                        || className.startsWith("client.WWAJaWyn")) {
                    return true;
                }
            }
            cause = cause.getCause();
        }
        return false;
    }
}
