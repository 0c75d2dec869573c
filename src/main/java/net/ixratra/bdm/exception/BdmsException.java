package net.ixratra.bdm.exception;

/* Base of the exceptions the BDM services raise */
public class BdmsException extends Exception {

    public BdmsException(String message) {
        super(message);
    }

    public BdmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
