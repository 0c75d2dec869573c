package com.xtendersolutions.axservice.transferobjects;

import java.util.ArrayList;

/* Stand-in (see README) for the AX transfer object of this name: the members the library calls. */
/* A document found by a query: one field value per column of the results, in column order. */
public class AxSearchResultItem extends AxTransferObject {

    public long DocID;
    public String ObjectReference;
    public ArrayList<AxFieldValue> Fields = new ArrayList<AxFieldValue>();

    public long getDocID() {
        return DocID;
    }

    public String getObjectReference() {
        return ObjectReference;
    }
}
