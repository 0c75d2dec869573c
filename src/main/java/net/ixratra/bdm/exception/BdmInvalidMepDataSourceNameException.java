/*
 * A BdmsException carrying the caller's message as is, with no prefix.
 */
package net.ixratra.bdm.exception;

public class BdmInvalidMepDataSourceNameException extends BdmsException {

    public BdmInvalidMepDataSourceNameException(String message) {
        super(message);
    }
}
