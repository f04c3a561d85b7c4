/*
 * Handles log maintenance commands from the web client: building and uploading two kinds of log
 * archive, clearing logs, and writing a client log line. Both upload commands check deviceCode and
 * licenseKey, build an archive file and upload it to a path under the configured base URL. They
 * delete the file afterwards whether or not the upload succeeded. Each upload kind has its own
 * lock, so the two kinds can run at the same time, but a second request of one kind waits for the
 * first. cleanLogs and appendLog need no identity and always reply with an empty object.
 */
package com.teltaza.posdeviceapp.bridge.handlers;

import android.content.Context;

import com.teltaza.posdeviceapp.bridge.BridgeDispatcher;
import com.teltaza.posdeviceapp.bridge.BridgeException;
import com.teltaza.posdeviceapp.core.AppConfig;
import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.core.ProcessCompat;
import com.teltaza.posdeviceapp.remote.log.LogUploader;
import com.teltaza.posdeviceapp.remote.log.PosLogArchiver;
import com.teltaza.posdeviceapp.remote.log.VerifoneLogArchiver;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Commandes de maintenance des logs : envoi au serveur de l'archive des logs de l'appli
 *  ({@code remote.sendLogs}, via {@link PosLogArchiver}) ou des logs Verifone
 *  ({@code remote.sendVerifoneLogs}, via {@link VerifoneLogArchiver}), purge
 *  ({@code remote.cleanLogs} : vide {@link VerifoneLogArchiver} et exécute {@code logcat -c}) et
 *  écriture d'une ligne de log venue du client web ({@code remote.appendLog}, via {@link PosLogger}).
 *  <p>
 *  Réponse vide ; un échec d'envoi part en réponse d'erreur ({@code upload_failed}). */
public class RemoteLogCommandHandler {

    private static final String TAG = "RemoteLogCommandHandler";

    private final Context context;
    /**
     * Separate lock objects are used instead of this, so the two upload kinds do not block each
     * other.
     */
    private final Object sendLogsLock = new Object();
    private final Object sendVerifoneLogsLock = new Object();

    public RemoteLogCommandHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerOn(BridgeDispatcher dispatcher) {
        dispatcher.register("remote.sendLogs", this::sendLogs);
        dispatcher.register("remote.sendVerifoneLogs", this::sendVerifoneLogs);
        dispatcher.register("remote.cleanLogs", this::cleanLogs);
        dispatcher.register("remote.appendLog", this::appendLog);
    }

    private JSONObject sendLogs(JSONObject payload) throws BridgeException {
        synchronized (sendLogsLock) {
            return doSendLogs(payload);
        }
    }

    private JSONObject sendVerifoneLogs(JSONObject payload) throws BridgeException {
        // Sérialisé via son propre verrou (même esprit que sendLogsLock) : un double envoi pendant
        // que la première archive est en cours ne déclenche pas deux archives concurrentes.
        synchronized (sendVerifoneLogsLock) {
            return doSendVerifoneLogs(payload);
        }
    }

    private JSONObject doSendLogs(JSONObject payload) throws BridgeException {
        // Identity is checked before the archive is built, so a bad payload costs no archiving
        // work.
        String[] identity = requireDeviceIdentity(payload);
        try {
            File archive = PosLogArchiver.buildArchive(context);
            // Size is shown in whole Ko by integer division: a 1,500-byte archive logs as 1.
            PosLogger.i(TAG, "sendLogs : archive prête (" + archive.length() / 1024 + " Ko), envoi...");
            // The path puts licenseKey before deviceCode: deviceCode D1 with licenseKey K9 gives
            // /log/android/K9/D1.
            upload(archive, "/log/android/" + identity[1] + "/" + identity[0]);
            PosLogger.i(TAG, "sendLogs : upload réussi (deviceCode=" + identity[0] + ")");
        } catch (IOException e) {
            throw new BridgeException("upload_failed", e.getMessage(), e);
        }
        return new JSONObject();
    }

    private JSONObject doSendVerifoneLogs(JSONObject payload) throws BridgeException {
        String[] identity = requireDeviceIdentity(payload);
        try {
            File archive = VerifoneLogArchiver.buildArchive(context);
            PosLogger.i(TAG, "sendVerifoneLogs : archive prête (" + archive.length() / 1024 + " Ko), envoi...");
            upload(archive, "/log/verifone/" + identity[1] + "/" + identity[0]);
            PosLogger.i(TAG, "sendVerifoneLogs : upload réussi (deviceCode=" + identity[0] + ")");
        } catch (IOException e) {
            throw new BridgeException("upload_failed", e.getMessage(), e);
        } catch (Throwable t) {
            PosLogger.w(TAG, "sendVerifoneLogs : échec inattendu " + t);
            throw new BridgeException("upload_failed", String.valueOf(t), t);
        }
        return new JSONObject();
    }

    private JSONObject cleanLogs(JSONObject payload) {
        // The stored archive logs are cleared before logcat runs and stay cleared even if logcat
        // then fails.
        VerifoneLogArchiver.clear(context);
        try {
            Process clear = Runtime.getRuntime().exec("logcat -c");
            // Waited for, then destroyed, so its pipes are closed.
            ProcessCompat.waitFor(clear, 3, TimeUnit.SECONDS);
            clear.destroy();
        } catch (IOException e) {
            // A logcat failure is only logged, and the command still replies with success.
            PosLogger.w(TAG, "logcat -c a échoué : " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
        PosLogger.i(TAG, "cleanLogs : effectué");
        return new JSONObject();
    }

    private JSONObject appendLog(JSONObject payload) {
        // A missing message logs an empty line.
        String message = payload.optString("message", "");
        // Level matching ignores case: "warning" becomes WARNING and logs as a warning, while
        // unknown levels log as info.
        String level = payload.optString("level", "INFO").toUpperCase();
        switch (level) {
            case "SEVERE":
            case "WARNING":
                PosLogger.w("teltaza-devices-gwt", message);
                break;
            case "INFO":
            case "CONFIG":
            case "FINE":
            case "FINER":
            case "FINEST":
            default:
                PosLogger.i("teltaza-devices-gwt", message);
                break;
        }
        return new JSONObject();
    }

    /** @return {deviceCode, licenseKey} */
    private static String[] requireDeviceIdentity(JSONObject payload) throws BridgeException {
        String deviceCode = payload.optString("deviceCode", null);
        String licenseKey = payload.optString("licenseKey", null);
        if (deviceCode == null || licenseKey == null) {
            throw new BridgeException("invalid_payload", "'deviceCode' et 'licenseKey' sont requis");
        }
        // Callers index by position: 0 is deviceCode and 1 is licenseKey. Empty strings pass the
        // check.
        return new String[]{deviceCode, licenseKey};
    }

    private static void upload(File file, String path) throws IOException {
        try {
            // The archive is deleted in finally, so a retry after a failed upload has to build it
            // again.
            LogUploader.upload(AppConfig.uploadBaseUrl() + path, file);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }
}
