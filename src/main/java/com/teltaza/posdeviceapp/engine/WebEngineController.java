/*
 * Wraps a single GeckoSession on the process-wide runtime from GeckoRuntimeHolder, with a desktop
 * viewport. The constructor attaches the permission, progress, navigation and content delegates
 * before anything is opened. attachTo then opens the session on a GeckoView and installs the
 * bridge extension, whose messages go to the NativeBridge. The delegates pass page events to an
 * optional listener and keep currentUrl, which page-finish reporting and getCurrentUrl read.
 */
package com.teltaza.posdeviceapp.engine;

import android.content.Context;

import com.teltaza.posdeviceapp.bridge.NativeBridge;
import com.teltaza.posdeviceapp.core.AppConfig;
import com.teltaza.posdeviceapp.core.PosLogger;

import java.util.List;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.SlowScriptResponse;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;

/**
 * Cycle de vie du moteur web : runtime Gecko, session, delegates,
 * installation de l'extension bridge.
 */
public class WebEngineController {

    private static final String TAG = "WebEngineController";
    private static final String EXTENSION_LOCATION = "resource://android/assets/extension/";
    private static final String EXTENSION_ID = "posdevice-bridge@teltaza.fr";

    private final GeckoRuntime runtime;
    private final GeckoSession session;
    private final NativeBridge nativeBridge;
    /**
     * Null until setNavigationListener is called; each callback checks for null, so events raised
     * before then are dropped.
     */
    private WebEngineNavigationListener listener;
    /**
     * Volatile because Gecko delegate callbacks write it while other code may read it through
     * getCurrentUrl.
     */
    private volatile String currentUrl;

    /** URL de la page courante (mise à jour par le delegate de navigation). */
    public String getCurrentUrl() {
        return currentUrl;
    }

    public WebEngineController(Context context, NativeBridge nativeBridge) {
        // The first controller creates the runtime with the rendering settings from GfxWorkaround.
        // Later controllers reuse that runtime, so a rendering mode saved since then is not
        // applied here.
        this.runtime = GeckoRuntimeHolder.get(context);
        GeckoSessionSettings sessionSettings = new GeckoSessionSettings.Builder()
                .viewportMode(GeckoSessionSettings.VIEWPORT_MODE_DESKTOP)
                .build();
        this.session = new GeckoSession(sessionSettings);
        this.nativeBridge = nativeBridge;
        // Delegates are attached before attachTo opens the session, so they receive events from
        // the very first load.
        wireDelegates();
    }

    /**
     * Ouvre la session, l'attache à la vue, puis installe l'extension bridge ;
     * {@code onReady} est appelé une fois l'installation terminée (réussie ou non).
     */
    public void attachTo(GeckoView geckoView, Runnable onReady) {
        session.open(runtime);
        geckoView.setSession(session);
        // The session is made active and given high priority right after it is bound to the view.
        session.setActive(true);
        session.setPriorityHint(GeckoSession.PRIORITY_HIGH);

        // Installation runs after the session is opened. onReady fires on both the success and the
        // failure path, so callers always get their callback.
        installBridgeExtension(onReady);
    }

    public void setNavigationListener(WebEngineNavigationListener listener) {
        this.listener = listener;
    }

    public void loadUrl(String url) {
        session.loadUri(url);
    }

    public void reload() {
        session.reload();
    }

    public void destroy() {
        session.close();
    }

    private void wireDelegates() {
        session.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
            @Override
            public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
                // Autoplay is always allowed, and persistent storage only for an https Posborne
                // host. Storage requested from an http origin, or any other permission type, is
                // denied.
                int decision = ContentPermissionPolicy.decide(perm.permission, perm.uri);
                return GeckoResult.fromValue(decision);
            }
        });

        session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStart(GeckoSession session, String url) {
                if (listener != null) {
                    listener.onPageStarted(url);
                }
            }

            @Override
            public void onPageStop(GeckoSession session, boolean success) {
                if (!success) {
                    PosLogger.w(TAG, "Chargement de page interrompu avant complétion");
                }
            }
        });

        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override
            public void onLocationChange(GeckoSession session, String url,
                                         List<GeckoSession.PermissionDelegate.ContentPermission> perms,
                                         Boolean hasUserGesture) {
                // Recorded before AppConfig is told, so onFirstContentfulPaint and getCurrentUrl
                // see the location Gecko reported most recently.
                currentUrl = url;
                AppConfig.onPageLocation(url);
            }

            @Override
            public GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
                if (listener != null) {
                    listener.onLoadError(uri, error != null ? error.toString() : "unknown");
                }
                return GeckoResult.fromValue(null);
            }
        });

        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onFirstContentfulPaint(GeckoSession session) {
                // Fin de chargement signalée au premier rendu de contenu, hors about:blank.
                if (listener != null && currentUrl != null && !"about:blank".equals(currentUrl)) {
                    listener.onPageFinished(currentUrl);
                }
            }

            @Override
            public void onCrash(GeckoSession session) {
                PosLogger.e(TAG, "GeckoSession a crashé (process de contenu, crash interne)", null);
                // Logs are flushed before the listener reacts, so the crash or kill entry is
                // written even if the listener tears things down.
                PosLogger.flush();
                if (listener != null) {
                    listener.onContentGone("crash");
                }
            }

            @Override
            public void onKill(GeckoSession session) {
                PosLogger.e(TAG, "GeckoSession tuée (process de contenu tué par l'OS, ex. mémoire)", null);
                PosLogger.flush();
                if (listener != null) {
                    listener.onContentGone("kill");
                }
            }

            @Override
            public GeckoResult<SlowScriptResponse> onSlowScript(GeckoSession session, String scriptFileName) {
                PosLogger.w(TAG, "Script trop long détecté (watchdog Gecko) : " + scriptFileName);
                // A long-running script is only logged and allowed to keep running; it is never
                // stopped here.
                return GeckoResult.fromValue(SlowScriptResponse.CONTINUE);
            }
        });
    }

    private void installBridgeExtension(Runnable onReady) {
        // onReady n'est appelé qu'après l'installation et la pose du delegate de messages.
        runtime.getWebExtensionController().installBuiltIn(EXTENSION_LOCATION).accept(extension -> {
            PosLogger.i(TAG, "Extension bridge installée : " + EXTENSION_ID);
            registerBridgeDelegate(extension);
            onReady.run();
        }, throwable -> {
            // Échec journalisé, sans bloquer le démarrage.
            PosLogger.e(TAG, "Échec d'installation de l'extension bridge", throwable);
            onReady.run();
        });
    }

    /**
     * Called only from the success path of installBuiltIn, so a failed install leaves the bridge
     * without a message delegate.
     */
    private void registerBridgeDelegate(WebExtension extension) {
        // Messages natifs de l'extension reçus par NativeBridge sous le nom "posdevice".
        extension.setMessageDelegate(nativeBridge, AppConfig.BRIDGE_NATIVE_APP_ID);
    }
}
