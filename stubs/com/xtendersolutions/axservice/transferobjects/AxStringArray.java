package com.xtendersolutions.axservice.transferobjects;

import java.util.ArrayList;

/* Stand-in (see README) for the AX transfer object of this name: the members the library calls. */
public class AxStringArray extends AxTransferObject {

    public ArrayList<String> Items = new ArrayList<String>();
}
