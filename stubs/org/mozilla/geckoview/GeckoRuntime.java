// Stand-in for the GeckoView engine (not served here): no real engine behind it.
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final WebExtensionController webExtensionController;

    private GeckoRuntime(Context context) {
        this.webExtensionController = new WebExtensionController(context);
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}
