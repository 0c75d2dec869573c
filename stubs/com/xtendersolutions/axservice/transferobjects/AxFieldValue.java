package com.xtendersolutions.axservice.transferobjects;

/* Stand-in (see README) for the AX transfer object of this name: the members the library calls. */
public class AxFieldValue extends AxTransferObject {

    public short ID;
    public String Value;

    public AxFieldValue() {
    }

    public AxFieldValue(short id, String value) {
        ID = id;
        Value = value;
    }
}
