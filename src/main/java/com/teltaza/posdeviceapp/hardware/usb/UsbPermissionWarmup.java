package com.teltaza.posdeviceapp.hardware.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.teltaza.posdeviceapp.R;
import com.teltaza.posdeviceapp.core.PosLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Redemande proactivement la permission USB au démarrage.
 *
 * <p>Ne demande que la permission — n'ouvre pas le périphérique et ne lance pas de lecture. Pour
 * chaque périphérique filtré par {@code device_filter.xml} présent mais sans permission accordée,
 * demande la permission de manière asynchrone (voir {@link UsbPermissionRequester#requestAsync}).
 */
public final class UsbPermissionWarmup {

    private static final String TAG = "UsbPermissionWarmup";
    private static final String ACTION_USB_PERMISSION_WARMUP = "com.teltaza.posdeviceapp.hardware.usb.USB_PERMISSION_WARMUP";

    private UsbPermissionWarmup() {
    }

    public static void warmup(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without a USB service there is nothing to warm up.
        if (usbManager == null) return;
        // Read once before the loop. An empty set means no request is made.
        Set<Integer> allowedVendorIds = knownVendorIds(context);

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Matching uses vendor-id only; the product id is not checked.
            if (!allowedVendorIds.contains(device.getVendorId())) continue;
            // Devices that already have permission are skipped, so no dialog appears for them.
            if (usbManager.hasPermission(device)) continue;

            PosLogger.i(TAG, "Redemande de permission USB au démarrage pour vendorId=" + device.getVendorId());
            // Returns without waiting, so several devices can have requests pending at once under
            // the same action.
            UsbPermissionRequester.requestAsync(context, usbManager, device, ACTION_USB_PERMISSION_WARMUP);
        }
    }

    /**
     * Lit {@code device_filter.xml} pour obtenir les vendorIds connus.
     */
    private static Set<Integer> knownVendorIds(Context context) {
        Set<Integer> vendorIds = new HashSet<>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.device_filter);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG && "usb-device".equals(parser.getName())) {
                    String vendorId = parser.getAttributeValue(null, "vendor-id");
                    // Integer.valueOf accepts only decimal. Any other form throws, and the catch
                    // ends parsing with the IDs read so far.
                    if (vendorId != null) vendorIds.add(Integer.valueOf(vendorId));
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any parse failure is logged and the partial set is kept.
            PosLogger.e(TAG, "Échec de lecture de device_filter.xml", e);
        } finally {
            parser.close();
        }
        return vendorIds;
    }
}
