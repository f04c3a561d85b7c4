/*
 * Reports the state of a printing destination as a JSON object {"state", "detail"}, without
 * sending any data to the printer. probe reads the descriptor's type and hands off to a check:
 * device nodes are tested for existence and write access, USB by looking up the device list, and
 * network by one TCP connect. Each outcome, including a bad descriptor, is returned as a result
 * object. Only JSONException can escape.
 */
package com.teltaza.posdeviceapp.hardware.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * État d'une destination d'impression sans jamais imprimer. États : INVALID (descripteur
 * illisible), ABSENT (nœud ou USB absent), NO_PERMISSION (nœud non accessible en
 * écriture, autorisation USB absente), NO_INTERFACE (USB vu mais sans interface, mal
 * reconnu), UNREACHABLE (hôte réseau injoignable), OK.
 */
public final class PrinterStatusProbe {
    /**
     * This 2 s probe timeout is separate from the printer's own connect timeout.
     */
    static final int NETWORK_TIMEOUT_MS = 2000;

    private PrinterStatusProbe() {
    }

    public static JSONObject probe(Context context, JSONObject destination) throws JSONException {
        // A null descriptor gets the type "" and falls through to INVALID, so later branches can
        // call destination safely.
        String type = destination == null ? "" : destination.optString("type", "");
        switch (type) {
            case "usb":
                // An absent vendorId becomes "", which fails parsing in usb and yields INVALID.
                return usb(context, destination.optString("vendorId", ""));
            case "device_path": {
                // A missing path gives File(""), which does not exist, so the result is ABSENT
                // with an empty detail.
                File node = new File(destination.optString("path", ""));
                if (!node.exists()) {
                    return result("ABSENT", node.getPath());
                }
                // An existing node is OK only if this process can write to it. Otherwise it is
                // NO_PERMISSION.
                return result(node.canWrite() ? "OK" : "NO_PERMISSION", node.getPath());
            }
            case "network":
                return network(destination.optString("host", ""));
            default:
                return result("INVALID", "type de destination inconnu : " + type);
        }
    }

    /**
     * Looks for the first attached device with the vendor ID and reports its state. Only that one
     * device is examined.
     */
    private static JSONObject usb(Context context, String vendorIdRaw) throws JSONException {
        int vendorId;
        try {
            vendorId = Integer.parseInt(vendorIdRaw);
        } catch (NumberFormatException e) {
            // A non-decimal vendorId is reported as INVALID before the USB service is queried,
            // matching what PrinterFactory rejects.
            return result("INVALID", "vendorId invalide : " + vendorIdRaw);
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without a USB service there is nothing to search, and the result is ABSENT.
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (device.getVendorId() == vendorId) {
                    // The detail holds the vendor and product IDs as four lowercase hex digits
                    // each, in the same form UsbTicketPrinter logs.
                    String detail = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
                    return result(usbState(device.getInterfaceCount(), usbManager.hasPermission(device)), detail);
                }
            }
        }
        // The detail shows the vendor ID in decimal, as it was written in the descriptor.
        return result("ABSENT", "aucun périphérique USB vendorId=" + vendorId);
    }

    /**
     * The interface count is checked before permission, so a device with no interface reports
     * NO_INTERFACE whether or not access was granted. Examples: (0, true) gives NO_INTERFACE, (1,
     * false) gives NO_PERMISSION, (1, true) gives OK.
     */
    static String usbState(int interfaceCount, boolean hasPermission) {
        if (interfaceCount == 0) {
            return "NO_INTERFACE";
        }
        return hasPermission ? "OK" : "NO_PERMISSION";
    }

    private static JSONObject network(String host) throws JSONException {
        // An empty host, whether missing or blank in the descriptor, is INVALID rather than
        // UNREACHABLE, so no connect is attempted.
        if (host.isEmpty()) {
            return result("INVALID", "hôte manquant");
        }
        try (Socket probe = new Socket()) {
            // A single attempt with 2 s timeout on the port that NetworkTicketPrinter uses.
            probe.connect(new InetSocketAddress(host, NetworkTicketPrinter.PORT), NETWORK_TIMEOUT_MS);
            // A connect that succeeds is enough for OK. Nothing is written, and try-with-resources
            // closes the socket at once.
            return result("OK", host + ":" + NetworkTicketPrinter.PORT);
        } catch (Exception e) {
            return result("UNREACHABLE", host + ":" + NetworkTicketPrinter.PORT + " "
                    + e.getClass().getSimpleName());
        }
    }

    /**
     * Every state string above goes through here, so each result has exactly the two keys state
     * and detail.
     */
    private static JSONObject result(String state, String detail) throws JSONException {
        return new JSONObject().put("state", state).put("detail", detail);
    }
}
