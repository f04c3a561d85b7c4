package com.teltaza.posdeviceapp;

import android.app.Application;

import com.teltaza.posdeviceapp.core.PosAppExceptionHandler;
import com.teltaza.posdeviceapp.core.PosLogger;

/**
 * Application racine de PosDeviceApp.
 *
 * Initialise les composants globaux au démarrage du process :
 *  - PosLogger
 *  - PosAppExceptionHandler (catch global des crashs non gérés)
 */
public class PosDeviceApplication extends Application {

    private static PosDeviceApplication instance;

    public static PosDeviceApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs, so getInstance() returns null only until onCreate()
        // starts.
        instance = this;

        PosLogger.init(this);

        // The current default handler is read before it is replaced and is passed to the new one,
        // so it is not lost.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new PosAppExceptionHandler(defaultHandler));
    }
}
