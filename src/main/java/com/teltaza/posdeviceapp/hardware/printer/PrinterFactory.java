/*
 * Turns a JSON destination descriptor into the matching TicketPrinter, choosing by the "type" key.
 * It checks only the keys needed to build the printer and rejects a missing or unknown type with
 * IllegalArgumentException. One UsbPermissionGate is shared by every USB printer this factory
 * creates. The printer's own print calls open the device, node or socket; creating a printer does
 * not.
 */
package com.teltaza.posdeviceapp.hardware.printer;

import android.content.Context;

import com.teltaza.posdeviceapp.hardware.usb.UsbPermissionGate;

import org.json.JSONObject;

/**
 * Construit un TicketPrinter à partir d'un descripteur JSON :
 * - { "type": "usb", "vendorId": "1155", "endpointIndex": 1 }
 *   (l'identifiant USB Vendor ID est en décimal)
 * - { "type": "device_path", "path": "/dev/usb/lp0" }
 * - { "type": "network", "host": "192.168.1.50" } (le port est fixé à 9100)
 */
public final class PrinterFactory {
    private final Context context;
    private final UsbPermissionGate usbPermissionGate;

    public PrinterFactory(Context context, UsbPermissionGate usbPermissionGate) {
        // The application context is kept rather than the context passed in, so the factory and
        // the USB printers it builds do not hold on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.usbPermissionGate = usbPermissionGate;
    }

    public TicketPrinter create(JSONObject descriptor) {
        // A missing "type" becomes the empty string, which matches no case and reaches the default
        // error.
        String type = descriptor.optString("type", "");
        switch (type) {
            case "usb": {
                // The null fallback makes a missing key detectable here. Parsing waits until just
                // before the constructor call.
                String vendorIdRaw = descriptor.optString("vendorId", null);
                if (vendorIdRaw == null) {
                    throw new IllegalArgumentException("'vendorId' requis pour une destination usb");
                }
                // When "endpointIndex" is absent it defaults to 1. UsbTicketPrinter uses this
                // index only if interface 0 has no Bulk OUT endpoint.
                int endpointIndex = descriptor.optInt("endpointIndex", 1);
                try {
                    // The vendor ID is read as decimal, so "1155" gives 1155. A hex string such as
                    // "0x483" fails to parse and is reported as invalid.
                    return new UsbTicketPrinter(context, Integer.parseInt(vendorIdRaw), endpointIndex, usbPermissionGate);
                } catch (NumberFormatException e) {
                    // The NumberFormatException is replaced by an IllegalArgumentException, so
                    // callers only handle one exception type for a bad descriptor.
                    throw new IllegalArgumentException("vendorId invalide : " + vendorIdRaw);
                }
            }
            case "device_path": {
                // The path is not checked for existence here. A wrong path only fails when print
                // opens it.
                String path = descriptor.optString("path", null);
                if (path == null) {
                    throw new IllegalArgumentException("'path' requis pour une destination device_path");
                }
                return new DevicePathTicketPrinter(path);
            }
            case "network": {
                // Only the host is read. The port always comes from NetworkTicketPrinter.PORT.
                String host = descriptor.optString("host", null);
                if (host == null) {
                    throw new IllegalArgumentException("'host' requis pour une destination network");
                }
                return new NetworkTicketPrinter(host);
            }
            // Any type other than the three handled ones, including the empty string, ends here.
            default:
                throw new IllegalArgumentException("type de destination inconnu : '" + type + "'");
        }
    }
}
