package com.teltaza.posdeviceapp.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltaza.posdeviceapp.core.PosLogger;

/**
 * Service d'agent à distance.
 *
 * <p>État : <b>non implémenté</b>. Il ne fait rien d'autre que logger un message et s'arrêter
 * immédiatement quand il est démarré.</p>
 */
public class RemoteAgentService extends Service {

    private static final String TAG = "RemoteAgentService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PosLogger.w(TAG, "RemoteAgentService démarré mais pas encore implémenté (voir CLAUDE.md §Roadmap)");
        // Stops itself right after starting.
        stopSelf();
        // Not sticky: the system won't recreate it after killing the process.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
