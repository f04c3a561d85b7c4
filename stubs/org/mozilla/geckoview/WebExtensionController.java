// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
package org.mozilla.geckoview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Installe les extensions intégrées depuis les assets de l'application. */
public class WebExtensionController {
    private static final String ASSETS_PREFIX = "resource://android/assets/";

    private final Context context;
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();

    WebExtensionController(Context context) {
        this.context = context.getApplicationContext();
    }

    public GeckoResult<WebExtension> installBuiltIn(String uri) {
        try (InputStream in = context.getAssets().open(
                uri.substring(ASSETS_PREFIX.length()) + "manifest.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            JSONObject manifest = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            String id = manifest.getJSONObject("browser_specific_settings")
                    .getJSONObject("gecko").getString("id");
            WebExtension extension = installed.computeIfAbsent(id, key -> new WebExtension());
            return GeckoResult.fromValue(extension);
        } catch (Exception e) {
            return GeckoResult.fromException(e);
        }
    }

    /** Ouvre un Port vers le delegate enregistré sous {@code nativeApp}, ou null s'il n'y en a pas. */
    WebExtension.Port connect(String nativeApp, Consumer<Object> toPage) {
        for (WebExtension extension : installed.values()) {
            WebExtension.MessageDelegate delegate = extension.messageDelegate(nativeApp);
            if (delegate != null) {
                WebExtension.Port port = new WebExtension.Port(toPage);
                delegate.onConnect(port);
                return port;
            }
        }
        return null;
    }
}
