/*
 * Calls the AX web services client that BdmContext supplies. It fetches an application's fields
 * and translates between JSON name/value maps and the field-id values of an AxDocumentIndex for
 * creating, querying and converting documents back to JSON. It also builds WxCrypto5-encrypted URL
 * strings. One shared instance holds the fields cache. So assignIndexValues(short, ...) and
 * convertToJSON work only for an application whose fields an earlier getAppId, validateAppName,
 * getApplicationFields or getDocuments call has fetched. Callers pass in a session id;
 * validateAppName is the only method that logs in and out by itself.
 */
package net.ixratra.bdm.helper;

import com.documentum.ax.webservices.AxServicesInterfaceSoap;
import com.xtendersolutions.axservice.transferobjects.AxApplicationFields;
import com.xtendersolutions.axservice.transferobjects.AxDocumentIndex;
import com.xtendersolutions.axservice.transferobjects.AxFieldValue;
import com.xtendersolutions.axservice.transferobjects.AxQueryColumn;
import com.xtendersolutions.axservice.transferobjects.AxSearchResults;
import com.xtendersolutions.webxtender.security.crypto.CryptoException;
import com.xtendersolutions.webxtender.security.crypto.WxCrypto5;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ixratra.bdm.DocumentReference;
import net.ixratra.bdm.exception.BdmInvalidIndexNameException;
import net.ixratra.bdm.services.BdmContext;

import org.json.JSONException;
import org.json.JSONObject;

/* Helper for the AX web services calls of the BDM services */
public class BdmHelper {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * helper and one cache.
     */
    private static BdmHelper instance;
    /* The fields of each application, by application id, as the server last gave them */
    private Map<Short, AxApplicationFields> applicationFields = new ConcurrentHashMap<Short, AxApplicationFields>();

    private BdmHelper() {
    }

    public static synchronized BdmHelper getInstance() {
        if (instance == null) {
            instance = new BdmHelper();
        }
        return instance;
    }

    /* Id of the configured application in the configured data source, 0 when it has no such application */
    public short getAppId(String session, BdmContext bdmContext) {
        // Asks the server again on each call rather than reading the cache, and refreshes the
        // cached entry as a side effect.
        return fetchApplicationFields(session, bdmContext.getAppName(), bdmContext).AppID;
    }

    /* Logs in with the configured credentials to look the application up */
    public boolean validateAppName(BdmContext bdmContext, String appName) {
        AxServicesInterfaceSoap client = bdmContext.getClient();
        // Logs in with a null ticket and flags 0. The lookup below uses the appName argument, not
        // the configured application name.
        String session = client.login(null, bdmContext.getDataSource(), bdmContext.getUserName(), bdmContext.getPassword(), 0);
        try {
            // The finally block logs the session out even when the fetch throws; an AppID of 0
            // yields false.
            return fetchApplicationFields(session, appName, bdmContext).AppID != 0;
        } finally {
            client.logout(session);
        }
    }

    /**
     * Fetches by the configured application name on every call, so the result is current and the
     * cache is refreshed too.
     */
    public AxApplicationFields getApplicationFields(String session, short appId, BdmContext bdmContext) {
        return fetchApplicationFields(session, bdmContext.getAppName(), bdmContext);
    }

    private AxApplicationFields fetchApplicationFields(String session, String appName, BdmContext bdmContext) {
        AxApplicationFields appFields = new AxApplicationFields();
        appFields.XmlDeserialize(bdmContext.getClient().getApplicationFields(session, bdmContext.getDataSource(), appName));
        // Applications the server does not know come back with AppID 0 and are not cached, so no
        // entry is ever stored under 0.
        if (appFields.AppID != 0) {
            applicationFields.put(appFields.AppID, appFields);
        }
        return appFields;
    }

    /* Stores the file as a new document with the given index values; returns its document id */
    public long createNewDoc(String session, String dataSource, short appId, String fileName, JSONObject docAttributes, BdmContext bdmContext) throws Exception {
        AxDocumentIndex docIndex = new AxDocumentIndex();
        // Looks up the fields of appId in the cache, so they must have been fetched before this
        // call. An unknown display name throws here, before the file is read or anything is sent.
        assignIndexValues(appId, docIndex, docAttributes);
        // The whole file is held in memory; an unreadable path raises an IOException after the
        // index names have been checked.
        byte[] content = Files.readAllBytes(Paths.get(fileName));
        return bdmContext.getClient().createDocument(session, dataSource, appId, docIndex.XmlSerialize(true), content);
    }

    /* The documents whose index values equal every name/value pair of queryCriteria */
    public AxSearchResults queryAxDocuments(String session, short appId, AxApplicationFields appFields, JSONObject queryCriteria, BdmContext bdmContext) throws Exception {
        AxDocumentIndex query = new AxDocumentIndex();
        // The fields are passed in rather than read from the cache. An empty queryCriteria adds no
        // values, and the tests use that to match every document.
        assignIndexValues(appFields, query, queryCriteria);
        AxSearchResults results = new AxSearchResults();
        results.XmlDeserialize(bdmContext.getClient().queryDocuments(session, bdmContext.getDataSource(), appId, query.XmlSerialize(true)));
        return results;
    }

    public AxSearchResults getDocuments(String session, short appId, JSONObject queryCriteria, BdmContext bdmContext) throws Exception {
        // The fields are fetched first, so the cache already holds this application when
        // convertToJSON is later used on the results.
        return queryAxDocuments(session, appId, getApplicationFields(session, appId, bdmContext), queryCriteria, bdmContext);
    }

    public String encryptCredentials(String userName, String password, String keyPassword) throws CryptoException {
        return new WxCrypto5().GenUrlCryptString50("", userName, password, keyPassword);
    }

    /* Encrypts key1=value1&key2=value2... */
    public String encryptParameters(String[] keys, String[] values, String keyPassword) throws CryptoException {
        StringBuilder params = new StringBuilder();
        // values must be at least as long as keys. For example, keys {DataSource, DocId} with
        // values {BDM, 7} give "DataSource=BDM&DocId=7".
        for (int i = 0; i < keys.length; i++) {
            params.append(i == 0 ? "" : "&").append(keys[i]).append('=').append(values[i]);
        }
        return new WxCrypto5().GenUrlCryptString(params.toString(), keyPassword);
    }

    public JSONObject convertToJSON(String dsn, String appName, AxDocumentIndex axDocIndex) throws JSONException {
        JSONObject indexes = new JSONObject();
        // Reads the cached fields of the index's own AppID. Keys follow the order of the
        // application's field list, and a field with no value gets no key at all.
        for (AxQueryColumn field : applicationFields.get(axDocIndex.AppID).Fields) {
            for (AxFieldValue value : axDocIndex.Values) {
                if (value.ID == field.FieldID) {
                    // org.json's put with a null value removes the key, so a field whose value is
                    // null is left out of indexes.
                    indexes.put(field.DisplayName, value.Value);
                }
            }
        }
        JSONObject doc = new JSONObject();
        doc.put("dmType", appName);
        // The docRef is built from the dsn and appName arguments, not from the index's AppID.
        // Example result:
        // {"dmType":"INVOICES","docRef":"BDM/INVOICES/7","docId":"7","indexes":{...}}.
        doc.put("docRef", new DocumentReference(dsn, appName, axDocIndex.DocID).getDocRef());
        doc.put("docId", Long.toString(axDocIndex.DocID));
        doc.put("indexes", indexes);
        return doc;
    }

    /* Sets each field that newDocIndexes names to its new value */
    public void assignIndexValues(short appId, AxDocumentIndex axDocIndex, JSONObject newDocIndexes) throws BdmInvalidIndexNameException, JSONException {
        assignIndexValues(applicationFields.get(appId), axDocIndex, newDocIndexes);
    }

    private void assignIndexValues(AxApplicationFields appFields, AxDocumentIndex axDocIndex, JSONObject values) throws BdmInvalidIndexNameException, JSONException {
        for (String name : values.keySet()) {
            // Any JSON value is turned into text: 42.5 becomes "42.5", and JSONObject.NULL becomes
            // "null".
            AxFieldValue fieldValue = new AxFieldValue(fieldId(appFields, name), values.get(name).toString());
            // Dropping any earlier value for the same field means each field appears once and the
            // new value wins. An index that already holds values keeps the fields that are not
            // named here.
            axDocIndex.Values.removeIf(value -> value.ID == fieldValue.ID);
            axDocIndex.Values.add(fieldValue);
        }
    }

    private short fieldId(AxApplicationFields appFields, String name) throws BdmInvalidIndexNameException {
        // Display names must match exactly, case included, so "customer" does not find "CUSTOMER".
        for (AxQueryColumn field : appFields.Fields) {
            if (field.DisplayName.equals(name)) {
                return field.FieldID;
            }
        }
        // Values assigned earlier in the caller's loop stay in the index when this throws for a
        // later name.
        throw new BdmInvalidIndexNameException(name);
    }
}
