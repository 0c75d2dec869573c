package com.xtendersolutions.axservice.transferobjects;

import java.util.ArrayList;

/* Stand-in (see README) for the AX transfer object of this name: the members the library calls. */
/* An application of a data source (AppID 0: no such application) and its fields. */
public class AxApplicationFields extends AxTransferObject {

    public short AppID;
    public ArrayList<AxQueryColumn> Fields = new ArrayList<AxQueryColumn>();
}
