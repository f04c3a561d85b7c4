package com.teltaza.posdeviceapp.hardware.printer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sortie vers une imprimante thermique réseau (TCP brut, port 9100). Chaque impression
 * ouvre et ferme une connexion dédiée : aucune connexion n'est maintenue entre deux
 * impressions.
 */
public class NetworkTicketPrinter implements TicketPrinter {
    static final int PORT = 9100;

    /** Délai de connexion, court : sur un réseau local l'imprimante répond tout de suite ou est absente. */
    private static final int CONNECT_TIMEOUT_MS = 1000;

    /** Nombre de connexions tentées avant d'abandonner. */
    private static final int MAX_ATTEMPTS = 5;
    private static final long RETRY_DELAY_MS = 100;

    private final String host;

    public NetworkTicketPrinter(String host) {
        this.host = host;
    }

    @Override
    public void print(byte[] escPosBlock) throws IOException {
        IOException lastFailure = null;
        // Worst case before giving up on connecting: 5 attempts × 1000 ms timeout + 4 × 100 ms
        // pauses = 5.4 s. The connect timeout does not bound the write.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try (Socket socket = new Socket()) {
                // Each attempt is a fresh socket. A failure during write or flush is caught and
                // retried too, so a block may reach the printer more than once.
                socket.connect(new InetSocketAddress(host, PORT), CONNECT_TIMEOUT_MS);
                socket.setKeepAlive(false);
                // Closing the socket's output stream also closes the socket. The outer try then
                // closes it again, which has no effect.
                try (OutputStream out = socket.getOutputStream()) {
                    out.write(escPosBlock);
                    out.flush();
                }
                return;
            } catch (IOException e) {
                lastFailure = e;
                // There is no pause after the last attempt, so the failure is thrown at once.
                if (attempt < MAX_ATTEMPTS) {
                    sleepQuietly(RETRY_DELAY_MS);
                }
            }
        }
        // This is non-null here: the loop runs at least once and leaves only by returning or by
        // recording a failure.
        throw lastFailure;
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
