package com.teltaza.posdeviceapp.hardware.usb;

/**
 * Crochet appelé autour des opérations USB.
 */
public interface UsbPermissionGate {
    /** Appelé juste avant une opération USB. */
    void beforeUsbOperation();

    /** Appelé une fois l'opération USB terminée. */
    void afterUsbOperation();
}
