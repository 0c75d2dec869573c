package com.xtendersolutions.axservice.transferobjects;

import java.util.ArrayList;

/* Stand-in (see README) for the AX transfer object of this name: the members the library calls. */
public class AxSearchResults extends AxTransferObject {

    public String DataSourceName;
    public ArrayList<AxQueryColumn> Columns = new ArrayList<AxQueryColumn>();
    public ArrayList<AxSearchResultItem> Results = new ArrayList<AxSearchResultItem>();
}
