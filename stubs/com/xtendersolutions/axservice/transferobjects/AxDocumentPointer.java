package com.xtendersolutions.axservice.transferobjects;

/* Stand-in (see README) for the AX transfer object of this name: the members the library calls. */
/* Only the data source, application and document ids are kept; the stand-in has no use for the rest. */
public class AxDocumentPointer extends AxTransferObject {

    public String DataSource;
    public short AppID;
    public long DocID;

    public AxDocumentPointer() {
    }

    public AxDocumentPointer(short objectType, String dataSource, short appId, long docId, int revision, short page) {
        DataSource = dataSource;
        AppID = appId;
        DocID = docId;
    }
}
