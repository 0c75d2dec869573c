package com.xtendersolutions.axservice.transferobjects;

/* Stand-in (see README) for the AX transfer object of this name: the members the library calls. */
public class AxQueryColumn extends AxTransferObject {

    public short FieldID;
    public String DisplayName;

    public AxQueryColumn() {
    }

    public AxQueryColumn(short fieldId, String displayName) {
        FieldID = fieldId;
        DisplayName = displayName;
    }
}
