// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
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
