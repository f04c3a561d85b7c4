/*
 * Turns bridge print commands into ESC/POS byte streams and sends them to printers built from a
 * destination object. print and testPrint do their printing inside printSession.execute and map
 * each failure to a BridgeException code. Bad input gives invalid_payload, printer state errors
 * keep the printer's own code, and the remaining failures give printer_timeout or
 * printer_io_error. Ticket parts arrive base64-encoded and are decoded before EscPosAssembler
 * joins them. printer.status is delegated to PrinterStatusProbe outside the session.
 */
package com.teltaza.posdeviceapp.bridge.handlers;

import android.content.Context;
import android.util.Base64;

import com.teltaza.posdeviceapp.bridge.BridgeDispatcher;
import com.teltaza.posdeviceapp.bridge.BridgeException;
import com.teltaza.posdeviceapp.hardware.printer.EscPosAssembler;
import com.teltaza.posdeviceapp.hardware.printer.PrintSession;
import com.teltaza.posdeviceapp.hardware.printer.PrinterFactory;
import com.teltaza.posdeviceapp.hardware.printer.PrinterStateException;
import com.teltaza.posdeviceapp.hardware.printer.PrinterStatusProbe;
import com.teltaza.posdeviceapp.hardware.printer.TicketPayload;
import com.teltaza.posdeviceapp.hardware.printer.TicketPrinter;
import com.teltaza.posdeviceapp.hardware.usb.UsbPermissionGate;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/** Porte la commande {@code printer.print} du legacy : assemble un ticket ESC/POS (logo, en-tête,
 *  corps, QR code, logo de fin) puis l'envoie à l'imprimante désignée par la {@code destination}
 *  de la commande. Gère aussi {@code printer.testPrint} et {@code printer.status}. */
public class PrinterCommandHandler {

    private final Context context;
    private final PrinterFactory printerFactory;
    private final PrintSession printSession;

    /**
     * The factory gets the context exactly as passed, while the stored context is reduced to the
     * application context used for status probes.
     */
    public PrinterCommandHandler(Context applicationContext, UsbPermissionGate usbPermissionGate, PrintSession printSession) {
        this.printerFactory = new PrinterFactory(applicationContext, usbPermissionGate);
        this.context = applicationContext.getApplicationContext();
        this.printSession = printSession;
    }

    public void registerOn(BridgeDispatcher dispatcher) {
        dispatcher.register("printer.print", this::print);
        dispatcher.register("printer.testPrint", this::testPrint);
        // destination may be null here; it is passed on without a check.
        dispatcher.register("printer.status", payload -> PrinterStatusProbe.probe(
                context, payload.optJSONObject("destination")));
    }

    /**
     * Both primary and its destination are required before anything prints; secondary is optional.
     */
    private JSONObject print(JSONObject payload) throws BridgeException {
        JSONObject primary = payload.optJSONObject("primary");
        if (primary == null) {
            throw new BridgeException("invalid_payload", "'primary' est requis");
        }
        JSONObject primaryDestination = primary.optJSONObject("destination");
        if (primaryDestination == null) {
            throw new BridgeException("invalid_payload", "destination manquante pour 'primary'");
        }
        // The primary ticket's footerLogo takes precedence over the top-level one, and that same
        // footer is used for the secondary ticket too.
        String footerLogo = primary.optString("footerLogo", payload.optString("footerLogo", null));
        try {
            // Primary prints first. If the secondary ticket then fails, for example because its
            // data is missing, the primary is already on paper and the whole command still reports
            // an error.
            printSession.execute(() -> {
                printTicket(primary, primaryDestination, footerLogo);
                JSONObject secondary = payload.optJSONObject("secondary");
                if (secondary != null) {
                    JSONObject secondaryDestination = secondary.optJSONObject("destination");
                    // A secondary ticket without its own destination prints on the primary's
                    // printer.
                    printTicket(secondary, secondaryDestination != null ? secondaryDestination : primaryDestination, footerLogo);
                }
                return null;
            });
        } catch (BridgeException e) {
            // BridgeException is rethrown first, so codes set inside the session such as
            // invalid_payload are not turned into printer_io_error by the catch-all below.
            throw e;
        } catch (PrinterStateException e) {
            throw new BridgeException(e.getCode(), e.getMessage(), e);
        } catch (TimeoutException e) {
            // Unlike the other mapped errors, the timeout does not keep its cause.
            throw new BridgeException("printer_timeout", "L'imprimante ne répond pas");
        } catch (Exception e) {
            throw new BridgeException("printer_io_error", e.getMessage(), e);
        }
        return new JSONObject();
    }

    /**  Imprime un ticket de test aux octets fixes sur la destination donnée, au lieu du ticket
     *  métier complet. Sérialisé avec les vrais tickets via {@link PrintSession}. Réponse vide,
     *  comme {@link #print}. */
    private JSONObject testPrint(JSONObject payload) throws BridgeException {
        JSONObject destination = payload.optJSONObject("destination");
        if (destination == null) {
            throw new BridgeException("invalid_payload", "'destination' est requis");
        }
        try {
            printSession.execute(() -> {
                // Only the header and body fields are filled; logo, QR code and footer stay null,
                // so the assembler emits just these two parts.
                TicketPrinter printer = createPrinter(destination);
                doPrint(printer, EscPosAssembler.assemble(
                        new TicketPayload(null, TEST_TICKET_HEADER, TEST_TICKET_BODY, null, null)));
                return null;
            });
        } catch (BridgeException e) {
            throw e;
        } catch (PrinterStateException e) {
            throw new BridgeException(e.getCode(), e.getMessage(), e);
        } catch (TimeoutException e) {
            throw new BridgeException("printer_timeout", "L'imprimante ne répond pas");
        } catch (Exception e) {
            throw new BridgeException("printer_io_error", e.getMessage(), e);
        }
        return new JSONObject();
    }

    // En-tête ("teltaza\n" en base64) et corps ESC/POS fixes du ticket de test.
    private static final byte[] TEST_TICKET_HEADER = decode("cG9zaGVscGVyCg==");
    /**
     * Starts with ESC @ so formatting left over from an earlier job does not apply. It ends with a
     * drawer pulse and a cut, so a test print also opens the drawer and cuts the paper. Every char
     * literal is ASCII, so each one fits in one byte of the array.
     */
    private static final byte[] TEST_TICKET_BODY = {
            0x1B, 0x40,                                                   // ESC @   — init (reset format)
            0x1B, 0x61, 0x01,                                             // ESC a 1 — centré
            'P', 'O', 'S', 'H', 'E', 'L', 'P', 'E', 'R', '\n',
            0x1B, 0x45, 0x01,                                             // ESC E 1 — gras ON
            'T', 'E', 'S', 'T', ' ', 'I', 'M', 'P', 'R', 'E', 'S', 'S', 'I', 'O', 'N', '\n',
            0x1B, 0x45, 0x00,                                             // ESC E 0 — gras OFF
            '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-',
            '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '\n',
            0x1B, 0x61, 0x00,                                             // ESC a 0 — gauche
            'D', 'a', 't', 'e', ' ', ' ', ':', ' ', '2', '1', '/', '0', '3', '/', '2', '0', '2', '6',
            '\n', 'H', 'e', 'u', 'r', 'e', ':', ' ', '1', '4', ':', '3', '2', '\n', '\n',
            'P', 'r', 'o', 'd', 'u', 'i', 't', ' ', 'A', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
            '5', '.', '0', '0', '\n',
            'P', 'r', 'o', 'd', 'u', 'i', 't', ' ', 'B', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
            '7', '.', '5', '0', '\n',
            '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-',
            '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '-', '\n',
            0x1B, 0x45, 0x01,                                             // ESC E 1 — gras ON
            'T', 'O', 'T', 'A', 'L', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
            '1', '2', '.', '5', '0', '\n',
            0x1B, 0x45, 0x00,                                             // ESC E 0 — gras OFF
            '\n',
            0x1B, 0x61, 0x01,                                             // ESC a 1 — centré
            'M', 'e', 'r', 'c', 'i', ' ', 'd', 'e', ' ', 'v', 'o', 't', 'r', 'e', ' ', 'v', 'i',
            's', 'i', 't', 'e', ' ', '!', '\n',
            '\n', '\n',
            0x1B, 'p', 0x00, 0x32, (byte) 0xC8,                           // ESC p 0 50 200 — impulsion tiroir-caisse
            0x1D, 'V', 0x00,                                              // GS V 0  — full cut
    };

    private void printTicket(JSONObject ticket, JSONObject destination, String footerLogo) throws BridgeException {
        // Only data is required; logo, ticketInfo and qrCode may be absent and then decode to
        // null.
        String data = ticket.optString("data", null);
        if (data == null) {
            throw new BridgeException("invalid_payload", "'data' manquant pour un ticket");
        }
        // The printer is created before any decoding, so an unusable destination is reported even
        // when the ticket content is also malformed.
        TicketPrinter printer = createPrinter(destination);
        byte[] escPosData = EscPosAssembler.assemble(new TicketPayload(
                decode(ticket.optString("logo", null)),
                decode(ticket.optString("ticketInfo", null)),
                decode(data),
                decode(ticket.optString("qrCode", null)),
                decode(footerLogo)
        ));
        doPrint(printer, escPosData);
    }

    /** @throws BridgeException Si l'imprimante a refusé (nom de code porté par
     *                          {@link PrinterStateException#getCode()}) ou si l'envoi a échoué. */
    private void doPrint(TicketPrinter printer, byte[] data) throws BridgeException {
        try {
            printer.print(data);
        } catch (PrinterStateException e) {
            // The printer's own code is passed through unchanged as the bridge error code.
            throw new BridgeException(e.getCode(), e.getMessage(), e);
        } catch (IOException e) {
            throw new BridgeException("printer_io_error", e.getMessage(), e);
        }
    }

    private TicketPrinter createPrinter(JSONObject destination) throws BridgeException {
        try {
            return printerFactory.create(destination);
        } catch (IllegalArgumentException e) {
            throw new BridgeException("invalid_payload", e.getMessage());
        }
    }

    /**
     * Null passes through as null so optional ticket parts can be omitted; DEFAULT accepts
     * standard base64, including line breaks.
     */
    private static byte[] decode(String base64) {
        return base64 == null ? null : Base64.decode(base64, Base64.DEFAULT);
    }
}
