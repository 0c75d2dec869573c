/*
 * Signals that no document matched; both constructors start the message with "No document found".
 */
package net.ixratra.bdm.exception;

public class BdmDocNotFoundException extends BdmsException {

    public BdmDocNotFoundException() {
        super("No document found");
    }

    public BdmDocNotFoundException(String message, Throwable cause) {
        super("No document found: " + message, cause);
    }
}
