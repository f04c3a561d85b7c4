package com.teltaza.posdeviceapp.hardware.printer;

import java.io.IOException;

/**
 * Implementations here open and release their channel within each call, holding nothing between
 * prints.
 */
public interface TicketPrinter {
    /**
     * Envoie un bloc ESC/POS brut sur la destination (USB, nœud périphérique ou réseau).
     * Lève IOException en cas d'échec.
     */
    void print(byte[] escPosBlock) throws IOException;
}
