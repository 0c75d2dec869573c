/*
 * A BdmsException with message and cause as given; the tests expect it for repeated unique values.
 */
package net.ixratra.bdm.exception;

public class BdmUniqueKeyViolationException extends BdmsException {

    public BdmUniqueKeyViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
