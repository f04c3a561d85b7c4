// Stand-in for the GeckoView engine (not served here): no real engine behind it.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final WebExtensionController webExtensionController;
    private final GeckoRuntimeSettings settings;

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.webExtensionController = new WebExtensionController(context);
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context, settings);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }
}
