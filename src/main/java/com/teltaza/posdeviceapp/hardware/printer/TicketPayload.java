package com.teltaza.posdeviceapp.hardware.printer;

/**
 * Charge utile d'impression : octets ESC/POS bruts, un par section optionnelle.
 * L'assemblage dans l'ordre matériel (logo + espacement + saut → fiche client →
 * données → QR code → logo pied de page) est l'affaire d'EscPosAssembler.
 */
public final class TicketPayload {
    /**
     * Every section except data may be null. The arrays are stored as given, without copying.
     */
    public final byte[] logo;
    public final byte[] ticketInfo;
    public final byte[] data;
    public final byte[] qrCode;
    public final byte[] footerLogo;

    public TicketPayload(byte[] logo, byte[] ticketInfo, byte[] data, byte[] qrCode, byte[] footerLogo) {
        this.logo = logo;
        this.ticketInfo = ticketInfo;
        this.data = data;
        this.qrCode = qrCode;
        this.footerLogo = footerLogo;
    }
}
