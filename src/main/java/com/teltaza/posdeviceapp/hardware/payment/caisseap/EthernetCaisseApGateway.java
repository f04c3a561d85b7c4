package com.teltaza.posdeviceapp.hardware.payment.caisseap;

import com.teltaza.posdeviceapp.core.PosLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Échange TCP/IP avec un TPE de la norme « CAISSE-AP ».
 *
 * Déroulement :
 * <ol>
 *   <li>connexion du socket TCP vers l'IP/port du TPE, avec timeout et
 *       quatre essais au plus, enchaînés sans délai ;</li>
 *   <li>envoi de la trame de paiement, terminée par un saut de ligne ;</li>
 *   <li>lecture de la réponse : la première ligne, puis au plus cinq lignes
 *       supplémentaires, bornée par le délai de lecture ;</li>
 *   <li>fermeture du socket.</li>
 * </ol>
 *
 * Tout le travail bloquant s'exécute dans un fil dédié. Une demande reçue
 * pendant qu'un paiement est en cours est refusée sans ouvrir de socket.
 */
public class EthernetCaisseApGateway implements CaisseApGateway {

    private static final String TAG = "CaisseAP";

    /** Timeout de connexion vers le TPE. */
    static final int CONNECT_TIMEOUT_MS = 5_000;
    /** Timeout de lecture de la réponse du TPE. */
    static final int READ_TIMEOUT_MS = 180_000;
    /** Nombre de nouvelles tentatives de connexion après le premier essai. */
    private static final int MAX_RETRIES = 3;
    /** Nombre de lignes supplémentaires lues après la première réponse. */
    private static final int EXTRA_RESPONSE_LINES = 5;

    /**
     * Timeouts are set per instance. The package-private constructor lets tests use short delays.
     */
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    /**
     * Vrai pendant l'exécution d'un paiement ; les demandes reçues entre-temps
     * sont refusées sans ouvrir de socket.
     */
    private volatile boolean inProgress;

    public EthernetCaisseApGateway() {
        this(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    /** Permet de choisir les délais de connexion et de lecture. */
    EthernetCaisseApGateway(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public void checkoutPayment(String trame, String ipAddress, int port, String saleNum,
                                ResultListener listener) {
        // A refused request is answered at once, on the caller's thread. No worker thread is
        // started for it.
        if (inProgress) {
            warn("demande refusée : paiement précédent toujours en cours (vente " + saleNum + ")");
            listener.onFailure("TPE en cours d'utilisation");
            return;
        }
        inProgress = true;
        // OnceListener délivre au plus un résultat ; deliverFallback garantit
        // qu'un chemin qui n'aboutit à aucun résultat produise quand même une issue.
        OnceListener once = new OnceListener(listener);
        // Becomes true only once the frame has been flushed. From then on, any outcome without a
        // response is reported as unknown rather than failed.
        AtomicBoolean envoye = new AtomicBoolean();
        // Échange bloquant exécuté dans un fil dédié.
        new Thread(() -> {
            try {
                sendSocket(trame, ipAddress, port, saleNum, once, envoye);
            } catch (Throwable erreurInattendue) {
                warn("erreur inattendue pendant le paiement (vente " + saleNum + ", demande "
                        + (envoye.get() ? "déjà envoyée" : "pas encore envoyée") + ") : " + erreurInattendue);
            } finally {
                // The flag is cleared before the fallback result, so a listener reacting to that
                // result can already start a new payment.
                inProgress = false;
                deliverFallback(once, envoye.get(), saleNum);
            }
        }).start();
    }

    /**
     * Résultat de secours : exécuté dans le finally même après une erreur
     * inattendue. Une demande envoyée laisse le paiement possiblement mais pas
     * certainement réalisé ; une demande non envoyée signale simplement l'échec.
     */
    static void deliverFallback(OnceListener once, boolean demandeEnvoyee, String saleNum) {
        // When sendSocket has already delivered a result, the fallback does nothing.
        if (once.delivered()) {
            return;
        }
        if (demandeEnvoyee) {
            warn("aucun résultat pour la vente " + saleNum + " après l'envoi au TPE : résultat incertain");
            once.onUnknown("Résultat du paiement inconnu");
        } else {
            warn("aucun résultat pour la vente " + saleNum + " avant l'envoi au TPE : échec");
            once.onFailure("Erreur interne du paiement");
        }
    }

    /**
     * Connexion au TPE avec réessais, envoi de la trame et lecture de la
     * réponse ; délivre le résultat au {@code listener}.
     */
    private void sendSocket(String trame, String ipAddress, int port, String saleNum,
                            ResultListener listener, AtomicBoolean demandeEnvoyee) {
        // Attempts 0 to 3 make four tries in total. Only connect failures loop again; once
        // connected, every path returns.
        for (int tentative = 0; tentative <= MAX_RETRIES; tentative++) {
            Socket socket = new Socket();
            try {
                info("connexion " + ipAddress + ":" + port + " (essai " + (tentative + 1) + ", vente " + saleNum + ")");
                socket.connect(new InetSocketAddress(ipAddress, port), connectTimeoutMs);
            } catch (IOException connectError) {
                warn("connexion impossible : " + connectError.getClass().getSimpleName() + " " + connectError.getMessage());
                // Each try uses a new Socket, and the one that failed is closed here.
                closeQuietly(socket);
                continue;
            }
            // Lecture bloquante bornée par readTimeoutMs ; demandeEnvoyee = true rend
            // l'issue incertaine (le TPE a pu encaisser).
            try (Socket open = socket;
                 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                 PrintWriter writer = new PrintWriter(socket.getOutputStream())) {
                // The timeout applies to each blocking readLine, not to the response as a whole.
                // It is set before the write so that every read is bounded.
                socket.setSoTimeout(readTimeoutMs);
                writer.println(trame);
                writer.flush();
                // PrintWriter hides write errors: checkError reports them, so a frame that could
                // not be written counts as not sent.
                if (writer.checkError()) {
                    throw new IOException("écriture de la trame impossible");
                }
                // The request is marked as sent only after the flush. An exception thrown earlier,
                // such as from getInputStream, still counts as not sent.
                demandeEnvoyee.set(true);
                info("trame envoyée (" + trame.length() + " car.) : " + mask(trame));

                String reponse = readResponse(reader);
                info("réponse du TPE (" + reponse.length() + " car.) : " + mask(reponse));

                // The response is also empty when the terminal sends only blank lines before
                // closing.
                if (reponse.isEmpty()) {
                    // Socket fermé après envoi : le TPE peut avoir encaissé.
                    warn("connexion fermée par le TPE sans réponse (vente " + saleNum + ") : résultat incertain");
                    listener.onUnknown("TPE sans réponse");
                    return;
                }
                listener.onSuccess(reponse, saleNum);
                return;
            } catch (SocketTimeoutException timeout) {
                // Integer division: the default of 180000 ms prints as 180 s.
                warn("aucune réponse du TPE en " + readTimeoutMs / 1000 + " s");
                if (demandeEnvoyee.get()) {
                    listener.onUnknown("TPE sans réponse");
                } else {
                    listener.onFailure("TPE sans réponse");
                }
                return;
            } catch (IOException streamError) {
                warn("échange interrompu " + (demandeEnvoyee.get() ? "après" : "avant")
                        + " l'envoi : " + streamError.getClass().getSimpleName() + " " + streamError.getMessage());
                if (demandeEnvoyee.get()) {
                    listener.onUnknown("Échange avec le TPE interrompu");
                } else {
                    listener.onFailure("Échange avec le TPE interrompu");
                }
                return;
            }
        }
        warn("TPE non joignable après " + (MAX_RETRIES + 1) + " essais");
        listener.onFailure("TPE non joignable");
    }

    /**
     * Lit la première ligne puis au plus cinq lignes supplémentaires, et les
     * concatène. Renvoie une chaîne vide si le TPE ferme la connexion sans rien
     * envoyer.
     */
    private String readResponse(BufferedReader reader) throws IOException {
        StringBuilder reponse = new StringBuilder();

        String ligne = reader.readLine();
        if (ligne != null) {
            reponse.append(ligne);
        }
        // Quelques lignes de plus couvrent les cas où la réponse est répartie
        // sur plusieurs lignes.
        for (int i = 0; i < EXTRA_RESPONSE_LINES; i++) {
            try {
                ligne = reader.readLine();
            } catch (SocketTimeoutException silence) {
                // Le TPE a répondu puis garde la connexion ouverte : la réponse reçue est gardée.
                break;
            }
            if (ligne == null) {
                break;
            }
            reponse.append(ligne);
        }
        return reponse.toString();
    }

    /** Suites de 12 à 19 chiffres (numéros de carte) masquées dans les traces. */
    private static final Pattern LONG_DIGITS = Pattern.compile("\\d{12,19}");

    /**
     * Masque les données sensibles d'une trame pour les traces : parcourt les
     * champs (étiquette de 2 caractères, longueur sur 3 chiffres, valeur), masque
     * la valeur du champ AA, puis masque toute suite de 12 à 19 chiffres, sauf
     * les 4 derniers.
     */
    public static String mask(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int position = 0;
        // Each field needs a 5-character header. Parsing stops at the first non-numeric length or
        // at a value that runs past the end, and the remaining text is appended unchanged.
        while (position + 5 <= text.length()) {
            String tag = text.substring(position, position + 2);
            int length;
            try {
                length = Integer.parseInt(text.substring(position + 2, position + 5));
            } catch (NumberFormatException notNumeric) {
                break;
            }
            // Integer.parseInt accepts a sign, so a length such as "-01" parses to -1 and has to
            // be rejected here.
            if (length < 0 || position + 5 + length > text.length()) {
                break;
            }
            String value = text.substring(position + 5, position + 5 + length);
            out.append(tag).append(text, position + 2, position + 5)
               .append("AA".equals(tag) ? keepLast4(value) : value);
            position += 5 + length;
        }
        out.append(text.substring(position));
        // This second pass covers the whole output, including fields that are not AA. Values
        // already masked contain stars, so they no longer match 12 or more consecutive digits.
        Matcher matcher = LONG_DIGITS.matcher(out);
        StringBuffer masked = new StringBuffer();
        while (matcher.find()) {
            // The replacement contains only '*' and digits, so it needs no escaping for
            // appendReplacement.
            matcher.appendReplacement(masked, keepLast4(matcher.group()));
        }
        return matcher.appendTail(masked).toString();
    }

    private static String keepLast4(String pan) {
        // Values of 4 characters or fewer become exactly four stars. In the log, their shown
        // length may then differ from the field header.
        if (pan.length() <= 4) {
            return "****";
        }
        StringBuilder masked = new StringBuilder(pan.length());
        for (int i = 0; i < pan.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(pan, pan.length() - 4, pan.length()).toString();
    }

    /**
     * Un échec de journalisation n'interrompt jamais le paiement.
     */
    private static void info(String message) {
        try {
            PosLogger.i(TAG, message);
        } catch (RuntimeException framework) {
            // Journalisation indisponible : traces perdues, comportement préservé.
        }
    }

    private static void warn(String message) {
        try {
            PosLogger.w(TAG, message);
        } catch (RuntimeException framework) {
            // Journalisation indisponible : traces perdues, comportement préservé.
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Rien à faire lorsque la fermeture du socket échoue.
        }
    }

    /**
     * Enveloppe garantissant l'émission du résultat au plus une fois, quel que
     * soit le chemin de terminaison.
     */
    static final class OnceListener implements ResultListener {
        private final ResultListener delegate;
        /**
         * compareAndSet lets exactly one call win, even across threads. Later calls are dropped
         * silently.
         */
        private final AtomicBoolean done = new AtomicBoolean();

        OnceListener(ResultListener delegate) {
            this.delegate = delegate;
        }

        /**
         * This is true as soon as a call claims the slot, even if the delegate then throws. The
         * fallback will therefore never deliver a second result.
         */
        boolean delivered() {
            return done.get();
        }

        @Override
        public void onSuccess(String reponseCaisse, String saleNum) {
            if (done.compareAndSet(false, true)) {
                delegate.onSuccess(reponseCaisse, saleNum);
            }
        }

        @Override
        public void onFailure(String reason) {
            if (done.compareAndSet(false, true)) {
                delegate.onFailure(reason);
            }
        }

        @Override
        public void onUnknown(String reason) {
            if (done.compareAndSet(false, true)) {
                delegate.onUnknown(reason);
            }
        }
    }
}
