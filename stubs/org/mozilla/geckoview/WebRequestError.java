// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
package org.mozilla.geckoview;

/** Erreur de chargement ; le stand-in n'en produit aucune de lui-même. */
public class WebRequestError extends Exception {
}
