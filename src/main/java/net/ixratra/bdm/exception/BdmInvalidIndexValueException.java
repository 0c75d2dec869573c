/*
 * A BdmsException carrying the caller's message as is, with no prefix.
 */
package net.ixratra.bdm.exception;

public class BdmInvalidIndexValueException extends BdmsException {

    public BdmInvalidIndexValueException(String message) {
        super(message);
    }
}
