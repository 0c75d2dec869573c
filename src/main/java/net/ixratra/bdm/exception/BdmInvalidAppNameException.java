/*
 * A BdmsException whose message names the refused application name.
 */
package net.ixratra.bdm.exception;

public class BdmInvalidAppNameException extends BdmsException {

    public BdmInvalidAppNameException(String appName) {
        super("Invalid application name: " + appName);
    }
}
