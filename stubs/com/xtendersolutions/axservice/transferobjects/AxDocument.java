package com.xtendersolutions.axservice.transferobjects;

/* Stand-in (see README) for the AX transfer object of this name: the members the library calls. */
public class AxDocument extends AxTransferObject {

    public long DocID;
}
