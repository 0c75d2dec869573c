/*
 * A plain holder filled through its setters. Every field starts out null, and the getter returns
 * the very map that was set, without copying it.
 */
package net.ixratra.bdm.vo;

import java.util.Map;

/* A document found by BDMManager.getDocuments: its view URLs and its attributes */
public class ViewDocVO {

    private String viewURL;
    private String viewURLNoCredential;
    /**
     * The tests read DOCID and index names such as CUSTOMER from this map.
     */
    private Map<String, String> docAttributes;

    public String getViewURL() {
        return viewURL;
    }

    public void setViewURL(String viewURL) {
        this.viewURL = viewURL;
    }

    public String getViewURLNoCredential() {
        return viewURLNoCredential;
    }

    public void setViewURLNoCredential(String viewURLNoCredential) {
        this.viewURLNoCredential = viewURLNoCredential;
    }

    public Map<String, String> getDocAttributes() {
        return docAttributes;
    }

    public void setDocAttributes(Map<String, String> docAttributes) {
        this.docAttributes = docAttributes;
    }
}
