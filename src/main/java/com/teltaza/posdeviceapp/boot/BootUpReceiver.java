package com.teltaza.posdeviceapp.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.ui.MainActivity;

public class BootUpReceiver extends BroadcastReceiver {

    /**
     * Durée pendant laquelle on garde le broadcast en cours pour laisser
     * au lanceur d'activité le temps de s'exécuter sur l'UI thread.
     */
    private static final long GO_ASYNC_RELEASE_DELAY_MS = 5_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action also fails this check and is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        PosLogger.i("BootUpReceiver", "Boot détecté, lancement de MainActivity");

        // On retient le broadcast en vie le temps du lancement de l'activité ;
        // sinon Android considère qu'il a "fini" juste après onReceive().
        final PendingResult pending = goAsync();
        Intent activityIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        // Required because the activity is started from the application context, not from an
        // activity.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(activityIntent);

        // Libère le broadcast après un court délai (laisse l'activité démarrer)
        new Handler(Looper.getMainLooper()).postDelayed(pending::finish, GO_ASYNC_RELEASE_DELAY_MS);
    }

}
