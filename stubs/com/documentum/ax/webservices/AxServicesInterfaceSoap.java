package com.documentum.ax.webservices;

import javax.jws.WebService;

/* Stand-in (see README) for the AX web services endpoint interface: the operations the library
   calls. Transfer objects travel as the XML their XmlSerialize writes. */
@WebService(name = "AxServicesInterfaceSoap", targetNamespace = AxServicesInterface.NAMESPACE)
public interface AxServicesInterfaceSoap {

    /* Returns the new session id. */
    String login(String ticket, String dataSource, String userName, String password, int flags);

    void logout(String session);

    /* Returns an AxApplicationFields, with AppID 0 when the data source has no such application. */
    String getApplicationFields(String session, String dataSource, String appName);

    /* Stores a new document with the values of an AxDocumentIndex; returns its id. */
    long createDocument(String session, String dataSource, short appId, String docIndexXml, byte[] content);

    /* Returns the AxSearchResults of the documents whose values equal all those of an AxDocumentIndex. */
    String queryDocuments(String session, String dataSource, short appId, String queryIndexXml);

    /* Returns the AxDocumentIndexResults of the document an AxDocumentPointer names. */
    String queryDocumentIndexes(String session, String docPointerXml, int startIndex, int pageSize, int maxResults);

    String lockDocument(String session, String docPointerXml);

    void modifyDocumentIndex(String session, String docPointerXml, int flags, String docIndexXml, boolean validate, boolean overwrite);

    String unlockDocument(String session, String docPointerXml);

    /* Deletes the documents of an AxStringArray of //DS/DOC/appId/docId/1 references; returns the
       AxDocDltRslt whose FailureItems lists those that could not be deleted. */
    String deleteDocumentsByRef(String session, String objRefsXml);
}
