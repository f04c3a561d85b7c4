package com.teltaza.posdeviceapp.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Configuration constante de l'application.
 */
public final class AppConfig {

    /** Version de l'application. */
    public static final String VERSION = "V4.2.8-android7";

    /** Identifiant de la bridge native. */
    public static final String BRIDGE_NATIVE_APP_ID = "posdevice";

    public static final String BASE_URL = "https://device.pos-vendor.example";

    public static final String CHECK_DEVICE_PATH = "/checkdevice";

    /** Hôte posborne (apex). */
    public static final String POSBORNE_HOST = "kiosk.pos-vendor.example";

    /**
     * Hôtes que l'app reconnaît comme appartenant au cloud.
     */
    public static final String[] TELTAZA_HOSTS = {
            "device.pos-vendor.example",
            "integration.pos-vendor.example",
            POSBORNE_HOST,
    };

    /**
     * Délai sans {@code system.checkHealth} au-delà duquel le heartbeat est
     * considéré comme interrompu.
     */
    public static final long HEALTH_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * True si l'hôte est un domaine posborne (apex ou sous-domaine).
     */
    public static boolean isPosborneHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(POSBORNE_HOST) || h.endsWith("." + POSBORNE_HOST);
    }

    /**
     * True si l'hôte figure dans {@link #TELTAZA_HOSTS} ou est un domaine posborne.
     */
    public static boolean isTeltazaHost(String host) {
        if (host == null) return false;
        for (String allowed : TELTAZA_HOSTS) {
            if (allowed.equalsIgnoreCase(host)) return true;
        }
        return isPosborneHost(host);
    }

    /**
     * Origine de la page en cours ({@code https://host[:port]}), mémorisée
     * à mesure que la vue navigue sur le cloud.
     */
    private static volatile String currentTeltazaOrigin;

    /** Mémorise l'origine si l'URL appartient au cloud. */
    public static void onPageLocation(String url) {
        String origin = originOf(url);
        if (origin != null) currentTeltazaOrigin = origin;
    }

    /**
     * Base d'upload : la dernière origine mémorisée, sinon {@link #BASE_URL}.
     */
    public static String uploadBaseUrl() {
        String origin = currentTeltazaOrigin;
        return origin != null ? origin : BASE_URL;
    }

    /** Origine du cloud ({@code https://host[:port]}), ou null si l'URL n'en relève pas. */
    static String originOf(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !isTeltazaHost(uri.getHost())) {
                return null;
            }
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private AppConfig() {
        // Classe utilitaire.
    }
}
