/*
 * Thrown by BdmHelper.fieldId when no application field has the given display name.
 */
package net.ixratra.bdm.exception;

public class BdmInvalidIndexNameException extends BdmsException {

    public BdmInvalidIndexNameException(String indexName) {
        super("Invalid index name: " + indexName);
    }
}
