/*
 * Sends one ESC/POS block to a USB printer, re-discovering the device on every print. print finds
 * the first device with the configured vendor ID and, if needed, asks for permission while holding
 * the shared UsbPermissionGate. It then calls transfer. transfer claims interface 0, picks a Bulk
 * OUT endpoint and reads the printer's status byte. It refuses to print when that byte signals no
 * paper, then pushes the block in repeated bulk transfers. After a failed send it reads the status
 * byte again. The remaining helpers only build log text, except for the endpoint choice and the
 * status decoding.
 */
package com.teltaza.posdeviceapp.hardware.printer;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.hardware.usb.UsbPermissionGate;
import com.teltaza.posdeviceapp.hardware.usb.UsbPermissionRequester;

import java.io.IOException;
import java.util.Set;

/**
 * For one print: take the first device with the vendorId, obtain permission if missing, claim
 * interface 0, read the port status, refuse if paper is out, then send the whole block in bulk
 * transfers. The interface and connection are always released afterwards.
 */
public class UsbTicketPrinter implements TicketPrinter {
    private static final String TAG = "UsbTicketPrinter";
    /**
     * The action string is passed to UsbPermissionRequester to request permission.
     */
    private static final String ACTION_USB_PERMISSION = "com.teltaza.posdeviceapp.hardware.printer.USB_PERMISSION";
    /**
     * This text is public so callers can show it as is. transfer puts it first in the exception
     * message for a device with no interface.
     */
    public static final String NO_INTERFACE = "Imprimante USB sans interface (mal reconnue) : débrancher et rebrancher l'imprimante";

    /**
     * This is the request code of the class-specific control transfer sent by readPortStatus.
     */
    private static final int USB_PRINTER_GET_PORT_STATUS = 0x01;
    /**
     * The same limit applies to each bulk transfer call, not to the whole block, so a block sent
     * in several chunks can take longer in total.
     */
    private static final int BULK_TRANSFER_TIMEOUT_MS = 20000;

    /** Constructeurs dont les imprimantes reçoivent ESC @ avant chaque impression. */
    private static final Set<Integer> INIT_BEFORE_PRINT_VENDORS =
            Set.of(0x1FC9);
    /**
     * This two-byte sequence is placed before the block only for vendors in
     * INIT_BEFORE_PRINT_VENDORS.
     */
    private static final byte[] ESC_INIT = new byte[]{0x1B, 0x40};

    private final Context context;
    private final int vendorId;
    /**
     * This index is used only if interface 0 has no Bulk OUT endpoint. It also appears in logs.
     */
    private final int endpointIndex;
    /**
     * The gate is shared with PrintSession, which calls afterUsbOperation itself when a print
     * times out.
     */
    private final UsbPermissionGate permissionGate;

    public UsbTicketPrinter(Context context, int vendorId, int endpointIndex,
                            UsbPermissionGate permissionGate) {
        this.context = context.getApplicationContext();
        this.vendorId = vendorId;
        this.endpointIndex = endpointIndex;
        this.permissionGate = permissionGate;
    }

    @Override
    public void print(byte[] escPosBlock) throws IOException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // The device list is read on every print, so unplugging and replugging the printer between
        // prints needs no new instance.
        UsbDevice device = findDevice(usbManager);
        if (device == null) {
            throw new PrinterStateException("printer_not_found",
                    "Aucune imprimante USB trouvée pour vendorId=" + vendorId);
        }

        // The gate is entered only around the permission request. A device that already has
        // permission goes straight to transfer.
        if (!usbManager.hasPermission(device)) {
            permissionGate.beforeUsbOperation();
            try {
                // The request blocks until the user answers. A refusal becomes an IOException.
                if (!UsbPermissionRequester.requestBlocking(context, usbManager, device, ACTION_USB_PERMISSION)) {
                    throw new IOException("Permission USB refusée pour vendorId=" + vendorId);
                }
            } finally {
                // The finally makes afterUsbOperation run after every beforeUsbOperation, whether
                // permission was granted, refused or the request threw.
                permissionGate.afterUsbOperation();
            }
        }

        // The init prefix is added here, after the device has been found, so it depends only on
        // the configured vendor ID.
        transfer(usbManager, device, withInit(vendorId, escPosBlock));
    }

    /** Préfixe la commande d'initialisation pour les constructeurs qui en ont besoin. */
    static byte[] withInit(int vendorId, byte[] escPosBlock) {
        // A null block or a vendor not in the set gets back the same array, with no copy. For a
        // listed vendor, a 10-byte block becomes a new 12-byte array that starts with ESC_INIT.
        if (escPosBlock == null || !INIT_BEFORE_PRINT_VENDORS.contains(vendorId)) {
            return escPosBlock;
        }
        byte[] prefixed = new byte[ESC_INIT.length + escPosBlock.length];
        System.arraycopy(ESC_INIT, 0, prefixed, 0, ESC_INIT.length);
        System.arraycopy(escPosBlock, 0, prefixed, ESC_INIT.length, escPosBlock.length);
        return prefixed;
    }

    /**
     * Returns the first match in the device map's iteration order. When two printers share a
     * vendor ID, this code does not decide which one is used.
     */
    private UsbDevice findDevice(UsbManager usbManager) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId) {
                return device;
            }
        }
        return null;
    }

    private void transfer(UsbManager usbManager, UsbDevice device, byte[] escPosBlock) throws IOException {
        // Checked before openDevice so a badly enumerated printer fails without opening a
        // connection. The message starts with NO_INTERFACE, the same condition PrinterStatusProbe
        // reports as NO_INTERFACE.
        if (device.getInterfaceCount() == 0) {
            PosLogger.e(TAG, "Aucune interface USB sur " + hexId(device)
                    + " : périphérique mal énuméré", null);
            throw new IOException(NO_INTERFACE + " (vendorId=" + vendorId + ")");
        }
        // Interface 0 is always used. The descriptor cannot choose another interface.
        UsbInterface usbInterface = device.getInterface(0);
        // Premier endpoint Bulk OUT de l'interface, plutôt que l'index de la fiche.
        UsbEndpoint endpoint = resolveOutEndpoint(usbInterface);

        // The endpoint is resolved before opening so that describe can log it if opening fails.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        // No connection was opened, so there is nothing to release. This throw happens before the
        // try/finally.
        if (connection == null) {
            PosLogger.e(TAG, "openDevice null — " + describe(device, usbInterface, endpoint, escPosBlock), null);
            throw new IOException("Impossible d'ouvrir la connexion USB (vendorId=" + vendorId + ")");
        }

        try {
            // Passing true as force lets Android detach a kernel driver that holds the interface.
            // A refusal still goes through the finally below, which releases and closes the
            // connection.
            if (!connection.claimInterface(usbInterface, true)) {
                PosLogger.e(TAG, "claimInterface refusé — " + describe(device, usbInterface, endpoint, escPosBlock), null);
                throw new IOException("Échec claimInterface USB (vendorId=" + vendorId + ")");
            }

            // État de l'imprimante avant d'envoyer quoi que ce soit : on refuse
            // d'imprimer s'il n'y a plus de papier.
            int portStatus = readPortStatus(connection, usbInterface);
            // A status of -1 means unreadable and is logged as such. Printing then goes ahead,
            // because only a readable status can block it.
            PosLogger.i(TAG, "État avant impression : port "
                    + (portStatus < 0 ? "illisible" : "0x" + Integer.toHexString(portStatus)));
            // For example, status 0x38 has bit 0x20 set and is refused before any data is sent,
            // while 0x18 goes ahead.
            if (portStatus >= 0 && isPaperOut(portStatus)) {
                PosLogger.w(TAG, "Impression refusée : plus de papier (état 0x"
                        + Integer.toHexString(portStatus) + ", " + hexId(device) + ")");
                throw new PrinterStateException("printer_paper_out",
                        "Plus de papier dans l'imprimante (état 0x" + Integer.toHexString(portStatus) + ")");
            }

            // Wall-clock time around the whole send loop, used only in the log lines below.
            long t0 = System.currentTimeMillis();
            // A transfer may accept fewer bytes than asked: the rest is sent from where it stopped.
            // A negative or zero count counts as failure.
            int transferred = 0;
            // An empty block skips the loop. transferred stays 0 and the print is logged as a
            // success of 0/0 bytes.
            while (transferred < escPosBlock.length) {
                // This overload sends from an offset, so the loop needs no copy per chunk. For a
                // 1000-byte block, if the first call accepts 512 bytes, the next sends 488 bytes
                // from offset 512.
                int sent = connection.bulkTransfer(endpoint, escPosBlock, transferred,
                        escPosBlock.length - transferred, BULK_TRANSFER_TIMEOUT_MS);
                if (sent <= 0) {
                    // A zero is mapped to -1. That ends the loop instead of repeating it forever
                    // and makes the failure test below catch it. A negative code is kept so it
                    // appears in the log. Bytes already sent are not counted in either case.
                    transferred = sent < 0 ? sent : -1;
                    break;
                }
                transferred += sent;
            }
            long elapsedMs = System.currentTimeMillis() - t0;

            // Only a negative value means failure. After the loop, a non-negative value always
            // equals the block length.
            if (transferred < 0) {
                // Relit l'état pour distinguer le manque de papier d'un autre échec.
                int finalStatus = readPortStatus(connection, usbInterface);
                // This log combines the elapsed time, the device layout, the decoded status and up
                // to 48 bytes of the block, so a failed print can be diagnosed from one line.
                PosLogger.e(TAG, "bulkTransfer échoué : code=" + transferred + " après "
                        + elapsedMs + " ms — " + describe(device, usbInterface, endpoint, escPosBlock)
                        + " — état imprimante : " + statusLabel(finalStatus)
                        + " — début des données : " + hex(escPosBlock, 48), null);
                // Paper out is reported with the same code as the refusal before sending, so
                // callers can handle both cases the same way. Any other failure, or an unreadable
                // status, becomes a plain IOException.
                if (finalStatus >= 0 && isPaperOut(finalStatus)) {
                    throw new PrinterStateException("printer_paper_out",
                            "Plus de papier dans l'imprimante (état 0x"
                            + Integer.toHexString(finalStatus) + ")");
                }
                throw new IOException("bulkTransfer a échoué (code=" + transferred + ", vendorId=" + vendorId + ")");
            }
            PosLogger.i(TAG, "Impression USB : " + transferred + "/" + escPosBlock.length
                    + " octets en " + elapsedMs + " ms (" + hexId(device)
                    + ", ep 0x" + Integer.toHexString(endpoint.getAddress()) + ") — début : "
                    + hex(escPosBlock, 16));
        } finally {
            // Libérer l'interface USB peut bloquer côté pilote : on journalise si c'est lent.
            long releaseStart = System.currentTimeMillis();
            // This runs after every path through the try, including the claim failure and the
            // paper-out throws.
            connection.releaseInterface(usbInterface);
            connection.close();
            long releasedMs = System.currentTimeMillis() - releaseStart;
            // Only releases slower than 500 ms are logged, as a warning. They do not fail the
            // print.
            if (releasedMs > 500) {
                PosLogger.w(TAG, "Libération USB lente : " + releasedMs + " ms (" + hexId(device) + ")");
            }
        }
    }

    /**
     * Premier endpoint Bulk OUT de l'interface ; à défaut, l'endpoint à l'index de la fiche.
     */
    private UsbEndpoint resolveOutEndpoint(UsbInterface usbInterface) {
        // Endpoints are scanned in index order, and the first one that is both OUT and bulk wins,
        // whatever the descriptor's index says.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint candidate = usbInterface.getEndpoint(i);
            if (candidate.getDirection() == UsbConstants.USB_DIR_OUT
                    && candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                // For example, with endpoints [0: bulk IN, 1: bulk OUT], index 1 returns endpoint
                // 1 without a log line, and index 0 also returns endpoint 1 but logs a warning.
                if (i != endpointIndex) {
                    PosLogger.w(TAG, "Endpoint OUT à l'index " + i + " (fiche : " + endpointIndex
                            + ") — l'index de la fiche est ignoré");
                }
                return candidate;
            }
        }
        PosLogger.w(TAG, "Aucun endpoint Bulk OUT trouvé, index de la fiche utilisé : " + endpointIndex);
        // This fallback does not check direction or type. describe marks an IN endpoint with a
        // warning when it logs a failure.
        return usbInterface.getEndpoint(endpointIndex);
    }

    /**
     * Contexte pour les journaux : périphérique, interface, endpoints et taille des données.
     */
    private String describe(UsbDevice device, UsbInterface usbInterface, UsbEndpoint endpoint, byte[] escPosBlock) {
        // Builds a single log line. Null manufacturer or product names appear as "null" because of
        // StringBuilder.append.
        StringBuilder line = new StringBuilder();
        line.append(hexId(device)).append(" « ").append(device.getManufacturerName())
                .append(" / ").append(device.getProductName()).append(" »");
        line.append(", interface ").append(usbInterface.getId())
                .append(" classe ").append(usbInterface.getInterfaceClass()).append("/")
                .append(usbInterface.getInterfaceSubclass()).append("/")
                .append(usbInterface.getInterfaceProtocol());
        line.append(", endpoints [");
        // Each endpoint is listed as index, hex address, direction, numeric type and max packet
        // size, separated by spaces.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint e = usbInterface.getEndpoint(i);
            if (i > 0) {
                line.append(' ');
            }
            line.append(i).append(":0x").append(Integer.toHexString(e.getAddress()))
                    .append(e.getDirection() == UsbConstants.USB_DIR_OUT ? " OUT" : " IN")
                    .append(" type ").append(e.getType())
                    .append(" max ").append(e.getMaxPacketSize());
        }
        // The descriptor's index and the endpoint actually used are printed side by side, so a
        // mismatch shows in the log.
        line.append("], index fiche ").append(endpointIndex)
                .append(", endpoint utilisé 0x").append(Integer.toHexString(endpoint.getAddress()))
                .append(endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? "" : " (ATTENTION : endpoint IN)");
        // A null block is logged as 0 bytes instead of throwing, so describe can run on any
        // failure path.
        line.append(", données ").append(escPosBlock != null ? escPosBlock.length : 0).append(" octets");
        return line.toString();
    }

    /**
     * GET_PORT_STATUS (classe imprimante, octet d'état), -1 si illisible.
     */
    private static int readPortStatus(UsbDeviceConnection connection, UsbInterface usbInterface) {
        // A one-byte buffer is used because a single status byte is the only value read.
        byte[] buffer = new byte[1];
        try {
            int received = connection.controlTransfer(
                    UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01,
                    USB_PRINTER_GET_PORT_STATUS, 0, usbInterface.getId(), buffer, 1, 1000);
            // A short or failed read gives -1, so callers treat "unreadable" and "paper out"
            // differently.
            if (received < 1) {
                return -1;
            }
            // The mask keeps the value between 0 and 255, so a byte such as 0xB8 becomes 184
            // rather than -72, and negative values can only mean unreadable.
            return buffer[0] & 0xFF;
        } catch (RuntimeException e) {
            // Le diagnostic ne doit jamais être ce qui jette.
            return -1;
        }
    }

    /** Libellé lisible de l'octet d'état (papier, en ligne, erreur). */
    private static String statusLabel(int status) {
        // Matches the -1 that readPortStatus returns when the status cannot be read.
        if (status < 0) {
            return "illisible";
        }
        // The three flags come from bits 0x20 (set means no paper), 0x10 (set means online) and
        // 0x08 (set means no error). For example, 0x18 gives "0x18 (papier ok, en ligne, sans
        // erreur)".
        return "0x" + Integer.toHexString(status)
                + " (papier " + (isPaperOut(status) ? "VIDE" : "ok")
                + ", " + ((status & 0x10) != 0 ? "en ligne" : "HORS LIGNE")
                + ", " + ((status & 0x08) != 0 ? "sans erreur" : "ERREUR") + ")";
    }

    private static String hexId(UsbDevice device) {
        // Vendor and product IDs as four zero-padded lowercase hex digits each, in the same form
        // PrinterStatusProbe puts in its detail.
        return String.format("%04x:%04x", device.getVendorId(), device.getProductId());
    }

    /** Début des données en hexadécimal, par groupes de deux octets. */
    private static String hex(byte[] data, int max) {
        // A null block yields an empty string, so logging never throws here.
        if (data == null) {
            return "";
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < Math.min(max, data.length); i++) {
            line.append(String.format("%02x", data[i] & 0xFF));
            // A space follows every second byte. For example, the bytes 1B 40 0A give "1b40 0a".
            if (i % 2 == 1) {
                line.append(' ');
            }
        }
        // The trailing space is removed by trim. " …" is added only when bytes were left out, so
        // with max 2 the bytes 1B 40 0A give "1b40 …".
        return line.toString().trim() + (data.length > max ? " …" : "");
    }

    private static boolean isPaperOut(int status) {
        // A paper-out decision depends on this single bit. The online and error bits are only
        // logged and never stop a print.
        return (status & 0x20) != 0;
    }
}
