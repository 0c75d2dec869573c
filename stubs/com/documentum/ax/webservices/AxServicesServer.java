/*
 * Serves the AX SOAP operations in one process from a JSON data file, where users map names to
 * passwords and data sources map application names to an id and a field list. Each public method
 * is synchronized; most first check the session against the map that login fills, then resolve the
 * data source, the application by id and the field by id, and throw a WebServiceException whose
 * message becomes the fault text. Documents live in a TreeMap per "dataSource/appId" key, with ids
 * from one counter shared by all data sources, so nothing survives a restart. A query matches a
 * document only when every requested value equals the stored one; numeric fields compare by
 * BigDecimal, so "1.0" matches "1", and an empty query matches every document of the application.
 */
package com.documentum.ax.webservices;

import com.xtendersolutions.axservice.transferobjects.AxApplicationFields;
import com.xtendersolutions.axservice.transferobjects.AxDocument;
import com.xtendersolutions.axservice.transferobjects.AxDocumentIndex;
import com.xtendersolutions.axservice.transferobjects.AxDocumentIndexResults;
import com.xtendersolutions.axservice.transferobjects.AxDocumentPointer;
import com.xtendersolutions.axservice.transferobjects.AxFieldValue;
import com.xtendersolutions.axservice.transferobjects.AxQueryColumn;
import com.xtendersolutions.axservice.transferobjects.AxSearchResultItem;
import com.xtendersolutions.axservice.transferobjects.AxSearchResults;
import com.xtendersolutions.axservice.transferobjects.AxStringArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.jws.WebService;
import javax.xml.ws.BindingType;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPBinding;

import org.json.JSONArray;
import org.json.JSONObject;

/* Stand-in (see README) for the AX web services server. Users and data sources, their applications
   and fields come from stubs/ax-data.json; sessions, documents and locks are kept in memory. Errors
   go back as SOAP faults whose text the library looks for. */
@WebService(serviceName = "AxServicesInterface", portName = "AxServicesInterfaceSoap12",
        targetNamespace = AxServicesInterface.NAMESPACE,
        endpointInterface = "com.documentum.ax.webservices.AxServicesInterfaceSoap")
@BindingType(SOAPBinding.SOAP12HTTP_BINDING)
public class AxServicesServer implements AxServicesInterfaceSoap {

    private final JSONObject users;
    private final JSONObject dataSources;
    private final Map<String, String> sessions = new HashMap<String, String>();
    /* Documents by "dataSource/appId", then by document id */
    private final Map<String, TreeMap<Long, StoredDocument>> documents = new HashMap<String, TreeMap<Long, StoredDocument>>();
    private long lastDocId = 0;

    static class StoredDocument {
        AxDocumentIndex index;
        byte[] content;
        String lockedBy;
    }

    public AxServicesServer(String dataFile) throws IOException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8"));
        users = data.getJSONObject("users");
        dataSources = data.getJSONObject("dataSources");
    }

    /* Publishes the server at http://localhost:port/AxServicesInterface.asmx (its WSDL at ...?wsdl). */
    public static Endpoint start(int port) throws IOException {
        return Endpoint.publish("http://localhost:" + port + "/AxServicesInterface.asmx", new AxServicesServer("stubs/ax-data.json"));
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("AX web services stand-in at http://localhost:" + args[0] + "/AxServicesInterface.asmx");
    }

    public synchronized String login(String ticket, String dataSource, String userName, String password, int flags) {
        dataSource(dataSource);
        if (userName == null || !users.optString(userName, "").equals(password)) {
            throw new WebServiceException("Login failed: invalid user name or password");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, userName);
        System.out.println("AX login " + userName + "@" + dataSource + " session=" + session);
        return session;
    }

    public synchronized void logout(String session) {
        sessions.remove(session);
        System.out.println("AX logout session=" + session);
    }

    public synchronized String getApplicationFields(String session, String dataSource, String appName) {
        JSONObject apps = dataSource(session, dataSource);
        AxApplicationFields result = new AxApplicationFields();
        if (apps.has(appName)) {
            result.AppID = (short) apps.getJSONObject(appName).getInt("id");
            result.Fields = columns(apps.getJSONObject(appName));
        }
        return result.XmlSerialize(true);
    }

    public synchronized long createDocument(String session, String dataSource, short appId, String docIndexXml, byte[] content) {
        JSONObject app = application(dataSource(session, dataSource), appId);
        StoredDocument doc = new StoredDocument();
        doc.index = new AxDocumentIndex();
        doc.index.XmlDeserialize(docIndexXml);
        checkValues(dataSource, appId, app, doc.index);
        doc.index.AppID = appId;
        doc.index.DocID = ++lastDocId;
        doc.content = content;
        documents(dataSource, appId).put(doc.index.DocID, doc);
        return doc.index.DocID;
    }

    public synchronized String queryDocuments(String session, String dataSource, short appId, String queryIndexXml) {
        JSONObject app = application(dataSource(session, dataSource), appId);
        AxDocumentIndex query = new AxDocumentIndex();
        query.XmlDeserialize(queryIndexXml);
        for (AxFieldValue wanted : query.Values) {
            if (!valid(field(app, wanted.ID), wanted.Value)) {
                throw new WebServiceException("Invalid query value " + wanted.Value);
            }
        }
        AxSearchResults results = new AxSearchResults();
        results.DataSourceName = dataSource;
        results.Columns = columns(app);
        search:
        for (StoredDocument doc : documents(dataSource, appId).values()) {
            for (AxFieldValue wanted : query.Values) {
                if (!equal(field(app, wanted.ID), valueOf(doc.index, wanted.ID), wanted.Value)) {
                    continue search;
                }
            }
            AxSearchResultItem item = new AxSearchResultItem();
            item.DocID = doc.index.DocID;
            item.ObjectReference = String.format("//%s/DOC/%d/%d/1", dataSource, appId, item.DocID);
            for (AxQueryColumn column : results.Columns) {
                item.Fields.add(new AxFieldValue(column.FieldID, valueOf(doc.index, column.FieldID)));
            }
            results.Results.add(item);
        }
        return results.XmlSerialize(true);
    }

    public synchronized String queryDocumentIndexes(String session, String docPointerXml, int startIndex, int pageSize, int maxResults) {
        AxDocumentPointer pointer = pointer(session, docPointerXml);
        AxDocumentIndexResults results = new AxDocumentIndexResults();
        StoredDocument doc = documents(pointer.DataSource, pointer.AppID).get(pointer.DocID);
        if (doc != null) {
            results.Results.add(doc.index);
        }
        results.Count = results.Results.size();
        return results.XmlSerialize(true);
    }

    public synchronized String lockDocument(String session, String docPointerXml) {
        StoredDocument doc = document(pointer(session, docPointerXml));
        if (doc.lockedBy != null && !doc.lockedBy.equals(session)) {
            throw new WebServiceException("Document " + doc.index.DocID + " is locked by another session");
        }
        doc.lockedBy = session;
        return axDocument(doc);
    }

    public synchronized void modifyDocumentIndex(String session, String docPointerXml, int flags, String docIndexXml, boolean validate, boolean overwrite) {
        AxDocumentPointer pointer = pointer(session, docPointerXml);
        StoredDocument doc = document(pointer);
        AxDocumentIndex index = new AxDocumentIndex();
        index.XmlDeserialize(docIndexXml);
        index.DocID = doc.index.DocID;
        checkValues(pointer.DataSource, pointer.AppID, application(dataSource(pointer.DataSource), pointer.AppID), index);
        doc.index.Values = index.Values;
    }

    public synchronized String unlockDocument(String session, String docPointerXml) {
        StoredDocument doc = document(pointer(session, docPointerXml));
        doc.lockedBy = null;
        return axDocument(doc);
    }

    public synchronized String deleteDocumentsByRef(String session, String objRefsXml) {
        session(session);
        AxStringArray refs = new AxStringArray();
        refs.XmlDeserialize(objRefsXml);
        ArrayList<String> failures = new ArrayList<String>();
        for (String ref : refs.Items) {
            // //DS/DOC/appId/docId/1
            String[] parts = ref.split("/");
            if (parts.length != 7) {
                failures.add(ref);
                continue;
            }
            dataSource(parts[2]);
            if (documents(parts[2], Short.parseShort(parts[4])).remove(Long.parseLong(parts[5])) == null) {
                failures.add(ref);
            }
        }
        return "<ax:AxDocDltRslt><ax:FailureItems>" + failures + "</ax:FailureItems></ax:AxDocDltRslt>";
    }

    private void session(String session) {
        if (!sessions.containsKey(session)) {
            throw new WebServiceException("Invalid session " + session);
        }
    }

    /* The applications of a data source */
    private JSONObject dataSource(String dataSource) {
        if (dataSource == null || !dataSources.has(dataSource)) {
            throw new WebServiceException("Unknown data source " + dataSource + ", check data source name");
        }
        return dataSources.getJSONObject(dataSource);
    }

    private JSONObject dataSource(String session, String dataSource) {
        session(session);
        return dataSource(dataSource);
    }

    private JSONObject application(JSONObject apps, short appId) {
        for (String name : apps.keySet()) {
            if (apps.getJSONObject(name).getInt("id") == appId) {
                return apps.getJSONObject(name);
            }
        }
        throw new WebServiceException("Invalid application ID " + appId);
    }

    private JSONObject field(JSONObject app, short fieldId) {
        JSONArray fields = app.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getInt("id") == fieldId) {
                return fields.getJSONObject(i);
            }
        }
        throw new WebServiceException("Invalid field ID " + fieldId);
    }

    private ArrayList<AxQueryColumn> columns(JSONObject app) {
        ArrayList<AxQueryColumn> columns = new ArrayList<AxQueryColumn>();
        JSONArray fields = app.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            columns.add(new AxQueryColumn((short) fields.getJSONObject(i).getInt("id"), fields.getJSONObject(i).getString("name")));
        }
        return columns;
    }

    private TreeMap<Long, StoredDocument> documents(String dataSource, short appId) {
        return documents.computeIfAbsent(dataSource + "/" + appId, key -> new TreeMap<Long, StoredDocument>());
    }

    private AxDocumentPointer pointer(String session, String docPointerXml) {
        AxDocumentPointer pointer = new AxDocumentPointer();
        pointer.XmlDeserialize(docPointerXml);
        dataSource(session, pointer.DataSource);
        return pointer;
    }

    private StoredDocument document(AxDocumentPointer pointer) {
        StoredDocument doc = documents(pointer.DataSource, pointer.AppID).get(pointer.DocID);
        if (doc == null) {
            throw new WebServiceException("Invalid Document ID " + pointer.DocID);
        }
        return doc;
    }

    private String axDocument(StoredDocument doc) {
        AxDocument axDoc = new AxDocument();
        axDoc.DocID = doc.index.DocID;
        return axDoc.XmlSerialize(true);
    }

    /* Refuses a value its field's type refuses, and a unique key value that another document holds. */
    private void checkValues(String dataSource, short appId, JSONObject app, AxDocumentIndex index) {
        for (AxFieldValue value : index.Values) {
            JSONObject field = field(app, value.ID);
            if (!valid(field, value.Value)) {
                throw new WebServiceException("Invalid index value " + value.Value + " for " + field.getString("name"));
            }
            if (field.optBoolean("unique")) {
                for (StoredDocument other : documents(dataSource, appId).values()) {
                    if (other.index.DocID != index.DocID && value.Value != null && value.Value.equals(valueOf(other.index, value.ID))) {
                        throw new WebServiceException("unique key violation: " + field.getString("name") + "=" + value.Value);
                    }
                }
            }
        }
    }

    private static boolean isNumeric(JSONObject field) {
        return field.getString("type").equals("numeric");
    }

    private static boolean valid(JSONObject field, String value) {
        if (value != null && isNumeric(field)) {
            try {
                new BigDecimal(value);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /* A numeric field's values are equal by number, a text field's by text. */
    private static boolean equal(JSONObject field, String value, String wanted) {
        if (value == null) {
            return false;
        }
        return isNumeric(field) ? new BigDecimal(value).compareTo(new BigDecimal(wanted)) == 0 : value.equals(wanted);
    }

    private static String valueOf(AxDocumentIndex index, short fieldId) {
        for (AxFieldValue value : index.Values) {
            if (value.ID == fieldId) {
                return value.Value;
            }
        }
        return null;
    }
}
