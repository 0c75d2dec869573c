/*
 * A BdmsException carrying the caller's message as is, with no prefix.
 */
package net.ixratra.bdm.exception;

public class BdmInvalidQueryValueException extends BdmsException {

    public BdmInvalidQueryValueException(String message) {
        super(message);
    }
}
