package com.xtendersolutions.webxtender.security.crypto;

/* Stand-in (see README) for the vendor's URL crypto failure. */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
