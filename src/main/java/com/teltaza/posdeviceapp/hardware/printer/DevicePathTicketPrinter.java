/*
 * Sends a finished ESC/POS block to a device node in the file system. Each print opens the path
 * again, writes the whole block, flushes and closes it, so no handle stays open between prints. A
 * path that cannot be opened surfaces as the IOException thrown by the stream constructor.
 */
package com.teltaza.posdeviceapp.hardware.printer;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sortie vers un nœud périphérique (ex. /dev/usb/lp0). Écriture brute via FileOutputStream.
 */
public class DevicePathTicketPrinter implements TicketPrinter {
    private final String path;

    public DevicePathTicketPrinter(String path) {
        this.path = path;
    }

    @Override
    public void print(byte[] escPosBlock) throws IOException {
        // Try-with-resources closes the stream even when the write fails, so a failed print never
        // leaves the node held open.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(escPosBlock);
            out.flush();
        }
    }
}
