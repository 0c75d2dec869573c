/*
 * A BdmsException naming the refused data source and keeping the underlying cause.
 */
package net.ixratra.bdm.exception;

public class BdmInvalidDataSourceNameException extends BdmsException {

    public BdmInvalidDataSourceNameException(String dataSource, Throwable cause) {
        super("Invalid data source name: " + dataSource, cause);
    }
}
