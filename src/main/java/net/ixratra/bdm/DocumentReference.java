/*
 * Holds a document's data source, application name and numeric id, and converts between these and
 * docRef text. For example, parseDocRef("BDM/INVOICES/7") yields BDM, INVOICES and 7, and
 * getDocRef writes that same text back.
 */
package net.ixratra.bdm;

import net.ixratra.bdm.exception.BdmsException;

/* A document reference (docRef) of the form dataSource/appName/docId */
public class DocumentReference {

    private String dataSource;
    private String appName;
    private long docId;

    public DocumentReference(String dataSource, String appName, long docId) {
        this.dataSource = dataSource;
        this.appName = appName;
        this.docId = docId;
    }

    public static DocumentReference parseDocRef(String docRef) throws BdmsException {
        // The -1 limit keeps empty parts. So null gives zero parts, "BDM/INVOICES" gives two, and
        // "BDM/INVOICES/" gives three with an empty id, which then fails to parse.
        String[] parts = docRef == null ? new String[0] : docRef.split("/", -1);
        try {
            if (parts.length == 3) {
                return new DocumentReference(parts[0], parts[1], Long.parseLong(parts[2]));
            }
        } catch (NumberFormatException e) {
        }
        throw new BdmsException("Invalid docRef: " + docRef);
    }

    public String getDocRef() {
        // parseDocRef accepts this text back only while neither name contains a slash.
        return String.format("%s/%s/%d", dataSource, appName, docId);
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getAppName() {
        return appName;
    }

    public long getDocId() {
        return docId;
    }
}
