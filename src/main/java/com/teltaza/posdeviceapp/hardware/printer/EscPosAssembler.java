/*
 * Joins the optional byte sections of a TicketPayload into one ESC/POS block, in a fixed order:
 * logo, ticket info, data, QR code, footer logo. Null sections are skipped. The only section
 * appended without a null check is data.
 */
package com.teltaza.posdeviceapp.hardware.printer;

import java.io.ByteArrayOutputStream;

public final class EscPosAssembler {
    /**
     * These two sequences are appended only after a logo, never on their own.
     */
    private static final byte[] RESET_SPACING = new byte[]{0x1B, 0x32};
    private static final byte[] FEED_TWO_LINES = new byte[]{0x1B, 0x64, 0x02};

    private EscPosAssembler() {
    }

    public static byte[] assemble(TicketPayload payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // With no logo, neither the logo nor the two spacing sequences are written, so the block
        // starts directly with ticket info or data.
        if (payload.logo != null) {
            append(out, payload.logo);
            append(out, RESET_SPACING);
            append(out, FEED_TWO_LINES);
        }
        if (payload.ticketInfo != null) {
            append(out, payload.ticketInfo);
        }
        // Unlike the other sections, data has no null check, so every payload must carry it.
        append(out, payload.data);
        if (payload.qrCode != null) {
            append(out, payload.qrCode);
        }
        if (payload.footerLogo != null) {
            append(out, payload.footerLogo);
        }

        return out.toByteArray();
    }

    /**
     * The write(byte[], int, int) overload is used so no IOException has to be handled; writing
     * into memory cannot fail that way.
     */
    private static void append(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
