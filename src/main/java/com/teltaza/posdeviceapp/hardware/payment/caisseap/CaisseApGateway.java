package com.teltaza.posdeviceapp.hardware.payment.caisseap;

/**
 * Passerelle d'échange avec le TPE de la norme « CAISSE-AP ».
 */
public interface CaisseApGateway {

    /**
     * Envoie la demande de paiement ({@code trame}) au TPE joignable en
     * {@code ipAddress:port}, puis délivre la réponse du TPE au {@code listener}.
     *
     * Le résultat est délivré par {@code ResultListener} ; l'échange TCP peut
     * durer plusieurs minutes.
     */
    void checkoutPayment(String trame, String ipAddress, int port, String saleNum, ResultListener listener);

    /**
     * Réception du résultat d'un échange avec le TPE.
     */
    interface ResultListener {
        /** Le TPE a répondu : {@code reponseCaisse} est la réponse brute. */
        void onSuccess(String reponseCaisse, String saleNum);

        /**
         * Échec certain : le paiement n'a pas pu être transmis ou traité.
         */
        void onFailure(String reason);

        /**
         * Issue incertaine : le paiement peut avoir été traité par le TPE mais aucune
         * réponse n'a été reçue. Ce cas couvre :
         * <ul>
         *   <li>la connexion est interrompue après l'envoi de la demande ;</li>
         *   <li>le TPE se déconnecte sans réponse après réception ;</li>
         *   <li>le TPE ne répond pas dans le délai de lecture.</li>
         * </ul>
         * Par défaut, traité comme un échec.
         */
        default void onUnknown(String reason) {
            // By default an uncertain outcome is reported as a failure. A listener that must
            // reconcile payments possibly taken by the terminal should override this method to
            // tell the two cases apart.
            onFailure(reason);
        }
    }
}
