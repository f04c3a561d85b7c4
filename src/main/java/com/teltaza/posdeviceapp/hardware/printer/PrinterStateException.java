package com.teltaza.posdeviceapp.hardware.printer;

import java.io.IOException;

/**
 * Refus de l'imprimante (absente, plus de papier…) : {@link #getCode()} est le code
 * d'erreur renvoyé tel quel à la page.
 */
public class PrinterStateException extends IOException {

    private final String code;

    public PrinterStateException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
