package com.teltaza.posdeviceapp.engine;

import com.teltaza.posdeviceapp.core.AppConfig;

import org.mozilla.geckoview.GeckoSession;

import java.net.URI;

/**
 * Politique des permissions de contenu demandées par les pages Gecko.
 *
 * <p>L'autoplay (audible ou non) est toujours accordé. Le stockage persistant
 * n'est accordé qu'aux pages Posborne servies en https. Tout autre type de
 * permission est refusé.
 */
final class ContentPermissionPolicy {

    private ContentPermissionPolicy() {
    }

    /**
     * @param permissionType valeur GeckoSession.PermissionDelegate.PERMISSION_*
     * @param uri            origine de la demande, ou null
     * @return ContentPermission.VALUE_ALLOW ou ContentPermission.VALUE_DENY
     */
    static int decide(int permissionType, String uri) {
        if (permissionType == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE
                || permissionType == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE) {
            // Autoplay audible/inaudible : toujours accordé.
            return GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW;
        }
        // Every type other than autoplay and persistent storage ends here as a deny, including
        // types added to PermissionDelegate later.
        if (permissionType != GeckoSession.PermissionDelegate.PERMISSION_PERSISTENT_STORAGE) {
            return GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY;
        }
        return isPosborne(uri)
                ? GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW
                : GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY;
    }

    /** Vrai si l'origine est en https sur un hôte reconnu par AppConfig.isPosborneHost. */
    private static boolean isPosborne(String uri) {
        // A null uri makes the URI constructor throw, and a scheme-less origin fails the scheme
        // check, so both end as a deny.
        try {
            URI u = new URI(uri);
            if (!"https".equalsIgnoreCase(u.getScheme())) {
                return false;
            }
            // Only the host is checked, so any port or path on an https Posborne host is allowed.
            return AppConfig.isPosborneHost(u.getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
