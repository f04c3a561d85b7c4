package com.teltaza.posdeviceapp.bridge;

/**
 * Exception métier remontée à l'appelant JS via le champ {@code error.code}.
 * À lever depuis un {@link BridgeCommandHandler} pour renvoyer une réponse `ok:false`.
 */
public class BridgeException extends Exception {

    private final String errorCode;

    /**
     * The code is sent unchanged as error.code; a null code leaves the error object without a code
     * key.
     */
    public BridgeException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BridgeException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
