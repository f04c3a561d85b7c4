// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Session sans rendu ni réseau : un chargement passe par les delegates comme un vrai,
 * sur le thread principal.
 */
public class GeckoSession {
    public static final int PRIORITY_HIGH = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GeckoRuntime runtime;
    private String currentUri;
    private PermissionDelegate permissionDelegate;
    private ProgressDelegate progressDelegate;
    private NavigationDelegate navigationDelegate;
    private ContentDelegate contentDelegate;

    public GeckoSession(GeckoSessionSettings settings) {
    }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public void close() {
        runtime = null;
    }

    public void setActive(boolean active) {
    }

    public void setPriorityHint(int priorityHint) {
    }

    /**
     * Unlike GeckoView, which loads over the network and can fail, this stub runs start, location
     * change, first paint and a successful stop in one main-thread task, with no permissions and
     * no user gesture.
     */
    public void loadUri(String uri) {
        mainHandler.post(() -> {
            currentUri = uri;
            if (progressDelegate != null) progressDelegate.onPageStart(this, uri);
            if (navigationDelegate != null) {
                navigationDelegate.onLocationChange(this, uri, Collections.emptyList(), false);
            }
            if (contentDelegate != null) contentDelegate.onFirstContentfulPaint(this);
            if (progressDelegate != null) progressDelegate.onPageStop(this, true);
        });
    }

    public void reload() {
        if (currentUri != null) loadUri(currentUri);
    }

    /**
     * Côté page : le content-script de la page ouvre un Port vers l'application native
     * {@code nativeApp} ; ce que l'application y poste arrive à {@code toPage}.
     */
    public WebExtension.Port connectNative(String nativeApp, Consumer<Object> toPage) {
        // GeckoView's GeckoSession has no such method: here it plays the page side, and it gives
        // null before open or after close.
        return runtime == null ? null : runtime.getWebExtensionController().connect(nativeApp, toPage);
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public PermissionDelegate getPermissionDelegate() {
        return permissionDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public interface PermissionDelegate {
        int PERMISSION_PERSISTENT_STORAGE = 2;
        int PERMISSION_AUTOPLAY_INAUDIBLE = 5;
        int PERMISSION_AUTOPLAY_AUDIBLE = 6;

        GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm);

        class ContentPermission {
            public static final int VALUE_DENY = 2;
            public static final int VALUE_ALLOW = 1;

            public final String uri;
            public final int permission;

            public ContentPermission(String uri, int permission) {
                this.uri = uri;
                this.permission = permission;
            }
        }
    }

    public interface ProgressDelegate {
        void onPageStart(GeckoSession session, String url);

        void onPageStop(GeckoSession session, boolean success);
    }

    public interface NavigationDelegate {
        void onLocationChange(GeckoSession session, String url,
                              List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture);

        GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error);
    }

    public interface ContentDelegate {
        void onFirstContentfulPaint(GeckoSession session);

        void onCrash(GeckoSession session);

        void onKill(GeckoSession session);

        GeckoResult<SlowScriptResponse> onSlowScript(GeckoSession session, String scriptFileName);
    }
}
