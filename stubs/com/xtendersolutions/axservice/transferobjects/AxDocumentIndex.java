package com.xtendersolutions.axservice.transferobjects;

import java.util.ArrayList;

/* Stand-in (see README) for the AX transfer object of this name: the members the library calls. */
/* The index values of a document, or the values a query asks for. */
public class AxDocumentIndex extends AxTransferObject {

    public short AppID;
    public long DocID;
    public ArrayList<AxFieldValue> Values = new ArrayList<AxFieldValue>();
}
