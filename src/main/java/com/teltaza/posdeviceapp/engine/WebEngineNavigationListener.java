package com.teltaza.posdeviceapp.engine;

/**
 * Événements de navigation du moteur web.
 * {@link #onPageStarted} est appelé au début de chaque chargement,
 * {@link #onPageFinished} au premier rendu de contenu de la page.
 */
public interface WebEngineNavigationListener {
    /**
     * Called from onPageStart with the URL Gecko starts loading.
     */
    void onPageStarted(String url);

    /**
     * Reported at first contentful paint rather than at load end, and never for about:blank.
     */
    void onPageFinished(String url);

    /**
     * Process de contenu perdu : crash interne (GeckoSession.onCrash) ou
     * process tué par l'OS (onKill).
     *
     * @param reason "crash" ou "kill"
     */
    void onContentGone(String reason);

    /**
     * Erreur de chargement signalée par le delegate de navigation Gecko.
     *
     * @param failingUrl page qui a échoué
     * @param error      description textuelle de l'erreur Gecko, ou "unknown"
     */
    void onLoadError(String failingUrl, String error);
}
