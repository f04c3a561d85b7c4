// Stand-in for the GeckoView engine (not served here): no real engine behind it.
package org.mozilla.geckoview;

/** Erreur de chargement ; le stand-in n'en produit aucune de lui-même. */
public class WebRequestError extends Exception {
}
