package com.teltaza.posdeviceapp.engine;

import android.content.Context;

import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;

/**
 * Runtime Gecko unique, partagé par toutes les GeckoSession.
 */
final class GeckoRuntimeHolder {

    private static volatile GeckoRuntime runtime;

    private GeckoRuntimeHolder() {
    }

    /**
     * Synchronized so two callers cannot create two runtimes. The first caller's application
     * context is kept and later contexts are ignored.
     */
    static synchronized GeckoRuntime get(Context context) {
        if (runtime == null) {
            // Contournement du rendu : chemin du yaml de configuration Gecko,
            // ou null pour garder le comportement par défaut.
            String configPath = GfxWorkaround.prepare(context.getApplicationContext());

            GeckoRuntimeSettings.Builder builder = new GeckoRuntimeSettings.Builder();
            if (configPath != null) {
                builder.configFilePath(configPath);
            }
            GeckoRuntimeSettings settings = builder
                    // pas de protection anti-tracking
                    .contentBlocking(new ContentBlocking.Settings.Builder()
                            .enhancedTrackingProtectionLevel(ContentBlocking.EtpLevel.NONE)
                            .build())
                    // pas de process dédié aux extensions
                    .extensionsProcessEnabled(false)
                    // isolation de site (fission) désactivée
                    .fissionEnabled(false)
                    .build();
            runtime = GeckoRuntime.create(context.getApplicationContext(), settings);
        }
        return runtime;
    }
}
