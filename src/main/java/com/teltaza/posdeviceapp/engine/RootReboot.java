package com.teltaza.posdeviceapp.engine;

import com.teltaza.posdeviceapp.bridge.BridgeException;
import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.core.ProcessCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Redémarrage physique de l'appareil, via {@code su} (appareil rooté requis).
 */
public final class RootReboot {

    private static final String TAG = "RootReboot";
    /** Délai d'attente de la fin de la commande, en millisecondes. */
    static final long WAIT_MS = 3_000;

    private RootReboot() {
    }

    /**
     * Lance le redémarrage.
     *
     * @throws BridgeException {@code reboot_unavailable} si {@code su} est absent,
     *                         {@code reboot_denied} si la commande est refusée,
     *                         {@code reboot_interrupted} si l'attente est interrompue
     */
    public static void reboot() throws BridgeException {
        // If su is still running after these three seconds, the reboot is treated as under way.
        run("su", "reboot", WAIT_MS);
    }

    /**
     * Lance {@code su} et lui écrit {@code input} sur l'entrée standard, puis
     * attend au plus {@code waitMs} millisecondes.
     */
    static void run(String su, String input, long waitMs) throws BridgeException {
        PosLogger.w(TAG, "Redémarrage physique demandé : " + su + " <<< " + input);
        final Process process;
        try {
            process = Runtime.getRuntime().exec(su);
        } catch (IOException e) {
            throw new BridgeException("reboot_unavailable",
                    "Redémarrage impossible : pas de '" + su + "' sur cet appareil", e);
        }
        try {
            OutputStream stdin = process.getOutputStream();
            // The trailing exit line ends the su shell if reboot returns without restarting, so
            // waitFor can observe an exit code.
            stdin.write((input + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            // A timeout is not an error here: the device is expected to go down while su still
            // runs.
            if (!ProcessCompat.waitFor(process, waitMs, TimeUnit.MILLISECONDS)) {
                // La commande tourne encore : le redémarrage est en cours.
                PosLogger.w(TAG, "Commande toujours en cours après " + waitMs
                        + " ms : redémarrage en cours");
                return;
            }
            int code = process.exitValue();
            // Any non-zero code, such as su refusing root, is reported as reboot_denied.
            if (code != 0) {
                process.destroy();
                throw new BridgeException("reboot_denied",
                        "Redémarrage refusé (" + su + " a rendu le code " + code
                                + ") : appareil non rooté ?");
            }
        } catch (IOException e) {
            process.destroy();
            throw new BridgeException("reboot_denied",
                    "Redémarrage refusé : " + su + " inutilisable (" + e.getMessage() + ")", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the catch, so callers up the stack still see
            // it.
            Thread.currentThread().interrupt();
            throw new BridgeException("reboot_interrupted", "Redémarrage interrompu", e);
        }
    }
}
