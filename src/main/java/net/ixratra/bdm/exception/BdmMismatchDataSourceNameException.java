/*
 * A BdmsException with the caller's message; the tests expect it for a foreign docRef.
 */
package net.ixratra.bdm.exception;

public class BdmMismatchDataSourceNameException extends BdmsException {

    public BdmMismatchDataSourceNameException(String message) {
        super(message);
    }
}
