/*
 * A BdmsException that passes its message and cause through unchanged.
 */
package net.ixratra.bdm.exception;

public class BdmEncryptionException extends BdmsException {

    public BdmEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
