package net.ixratra.bdm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.documentum.ax.webservices.AxServicesServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.xml.ws.Endpoint;

import net.ixratra.bdm.exception.BdmDocNotFoundException;
import net.ixratra.bdm.exception.BdmEncryptionException;
import net.ixratra.bdm.exception.BdmInvalidAppNameException;
import net.ixratra.bdm.exception.BdmInvalidDataSourceNameException;
import net.ixratra.bdm.exception.BdmInvalidIndexNameException;
import net.ixratra.bdm.exception.BdmInvalidIndexValueException;
import net.ixratra.bdm.exception.BdmMismatchDataSourceNameException;
import net.ixratra.bdm.exception.BdmUniqueKeyViolationException;
import net.ixratra.bdm.exception.BdmsException;
import net.ixratra.bdm.vo.ViewDocVO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* BDMManager's calls against the stand-in AX web services server, started in this JVM. */
public class BDMManagerTest {

    private static Endpoint server;
    private static JSONObject config;
    private static File file;
    /**
     * Static, so numbers stay distinct across tests; the first upload uses 1001. Distinct numbers
     * matter because a repeated INVOICE_NO is expected to be refused.
     */
    private static int invoiceNo = 1000;
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own
     * BDMManager.
     */
    private final BDMManager bdm = new BDMManager();

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port. The socket is closed before the server
        // binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // start reads stubs/ax-data.json relative to the working directory, so the tests must run
        // from the project root.
        server = AxServicesServer.start(port);
        // AXWebAccessURL carries no port because view URLs are only matched against patterns here
        // and never requested.
        config = new JSONObject().put("AXWebServicesUrl", "http://localhost:" + port + "/AxServicesInterface.asmx")
                .put("AXWebAccessURL", "http://localhost/AppXtender/").put("Username", "bdmuser").put("Password", "bdmpass")
                .put("BdmDataSource", "BDM").put("KeyPassword", "test-key").put("AppName", "INVOICES");
        file = File.createTempFile("invoice", ".txt");
        file.deleteOnExit();
        // This one small file is the content of every upload.
        Files.write(file.toPath(), "invoice".getBytes());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static JSONObject config(String key, String value) {
        // Copying through the JSON text leaves the shared config untouched when a test overrides
        // one key.
        return new JSONObject(config.toString()).put(key, value);
    }

    private static JSONObject index(String name, String value) {
        return new JSONObject().put(name, value);
    }

    private String upload(String vpdiCode, String customer) throws Exception {
        // ++invoiceNo increments before use, and every upload gets AMOUNT 10.
        return bdm.uploadDocument(config, file.getPath(), index("INVOICE_NO", "" + ++invoiceNo).put("CUSTOMER", customer).put("AMOUNT", "10"), vpdiCode);
    }

    private static long docId(String docRef) {
        // The id is the text after the last slash: "BDM/INVOICES/17" gives 17.
        return Long.parseLong(docRef.substring(docRef.lastIndexOf('/') + 1));
    }

    @Test
    public void uploadDocumentReturnsDocRefInVpdiDataSource() throws Exception {
        assertTrue(upload(null, "UPLOAD").matches("BDM/INVOICES/\\d+"));
        // A VPDI code is expected to turn data source BDM into BDM_X1 in the docRef.
        assertTrue(upload("X1", "UPLOAD").matches("BDM_X1/INVOICES/\\d+"));
    }

    @Test
    public void getDocumentsGivesViewUrlsAndAttributes() throws Exception {
        long docId = docId(upload(null, "LIST"));
        ArrayList<ViewDocVO> docs = bdm.getDocuments(config, index("CUSTOMER", "LIST"), null);
        // Only this test uses customer LIST, so exactly one document matches.
        assertEquals(1, docs.size());
        assertEquals(Long.toString(docId), docs.get(0).getDocAttributes().get("DOCID"));
        assertEquals("LIST", docs.get(0).getDocAttributes().get("CUSTOMER"));
        // The credentialed URL hides all parameters inside ParamEnc, while the URL without
        // credentials spells DataSource, AppName, DocId and DispMode=11 in clear.
        assertTrue(docs.get(0).getViewURL().matches("http://localhost/AppXtender/IDocument.aspx\\?ParamEnc=[\\w-]+"));
        assertEquals("http://localhost/AppXtender/IDocument.aspx?DataSource=BDM&AppName=INVOICES&DocId=" + docId + "&DispMode=11",
                docs.get(0).getViewURLNoCredential());
    }

    @Test
    public void searchDocumentsGivesEachDocumentOnce() throws Exception {
        HashSet<String> uploaded = new HashSet<String>(Arrays.asList(upload(null, "SEARCH"), upload(null, "SEARCH")));
        // Both queries are expected to match both uploads, the second only if AMOUNT 10.0 counts
        // as equal to the stored 10. So the total of two checks that duplicates across queries are
        // dropped.
        ArrayList<JSONObject> docs = bdm.searchDocuments(config,
                new ArrayList<JSONObject>(Arrays.asList(index("CUSTOMER", "SEARCH"), index("CUSTOMER", "SEARCH").put("AMOUNT", "10.0"))), null);
        HashSet<String> found = new HashSet<String>();
        for (JSONObject doc : docs) {
            found.add(doc.getString("docRef"));
        }
        assertEquals(2, docs.size());
        assertEquals(uploaded, found);
    }

    @Test
    public void getDocumentByRefGivesIndexesOrNull() throws Exception {
        String docRef = upload(null, "READ");
        JSONObject doc = bdm.getDocumentByRef(config, docRef, null);
        assertEquals(docRef, doc.getString("docRef"));
        assertEquals("READ", doc.getJSONObject("indexes").getString("CUSTOMER"));
        // A missing document gives null here, whereas a delete by query with no match throws.
        assertNull(bdm.getDocumentByRef(config, "BDM/INVOICES/999999", null));
    }

    @Test
    public void updateDocumentOverwritesIndexValue() throws Exception {
        String docRef = upload(null, "UPDATE");
        // Only AMOUNT is named, so CUSTOMER must survive the update.
        bdm.updateDocument(config, docRef, index("AMOUNT", "42.50"), null);
        JSONObject indexes = bdm.getDocumentByRef(config, docRef, null).getJSONObject("indexes");
        assertEquals("42.50", indexes.getString("AMOUNT"));
        assertEquals("UPDATE", indexes.getString("CUSTOMER"));

        // A refused update leaves no lock: another session can update the document next.
        assertThrows(BdmInvalidIndexValueException.class, () -> bdm.updateDocument(config, docRef, index("AMOUNT", "ten"), null));
        AxSession lockingSession = AxSessionManager.getInstance().getSession(BdmContext.getInstance());
        bdm.updateDocument(config, docRef, index("AMOUNT", "7"), null);
        // Returning the held session keeps the pool as it was for the later tests.
        AxSessionManager.getInstance().releaseSession(lockingSession);

        // The docRef's app is the one updated and read, not the configured one.
        String orderRef = bdm.uploadDocument(config("AppName", "ORDERS"), file.getPath(), index("ORDER_NO", "1"), null);
        // The default config names INVOICES, yet the ORDERS docRef must decide which application
        // is updated.
        bdm.updateDocument(config, orderRef, index("ORDER_NO", "2"), null);
        assertEquals("2", bdm.getDocumentByRef(config, orderRef, null).getJSONObject("indexes").getString("ORDER_NO"));
    }

    @Test
    public void deleteDocumentByQueryDeletesMatches() throws Exception {
        String docRef = upload(null, "DELETE-QUERY");
        // The result's DocId holds the deleted ids, e.g. [17].
        assertEquals("[" + docId(docRef) + "]", bdm.deleteDocument(config, index("CUSTOMER", "DELETE-QUERY"), null).get("DocId").toString());
        assertNull(bdm.getDocumentByRef(config, docRef, null));
    }

    @Test
    public void deleteDocumentByIdsDeletesThem() throws Exception {
        String docRef = upload(null, "DELETE-IDS");
        // The ids are passed as Integer, so the long id is narrowed with a cast.
        bdm.deleteDocument(config, new ArrayList<Integer>(Arrays.asList((int) docId(docRef))), null);
        assertNull(bdm.getDocumentByRef(config, docRef, null));
    }

    @Test
    public void deleteDocumentByDocRefDeletesIt() throws Exception {
        String docRef = upload(null, "DELETE-REF");
        bdm.deleteDocumentByDocRef(config, docRef, null);
        assertNull(bdm.getDocumentByRef(config, docRef, null));
        assertThrows(BdmsException.class, () -> bdm.deleteDocumentByDocRef(config, docRef, null));
    }

    @Test
    public void createViewDocumentUrlEncryptsParameters() throws Exception {
        assertTrue(bdm.createViewDocumentUrl(config, upload(null, "VIEW"), null)
                .matches("http://localhost/AppXtender/IDocument.aspx\\?ParamEnc=[\\w-]+"));
    }

    @Test
    public void releasedSessionIsReusedAndIdleSessionLoggedOut() throws Exception {
        // A single empty query matches every document; the search runs twice so that the second
        // run can reuse the session released by the first.
        ArrayList<JSONObject> all = new ArrayList<JSONObject>(Arrays.asList(new JSONObject()));
        bdm.searchDocuments(config, all, null);
        // count is expected to rise with each login and fall with each logout.
        int logins = AxSessionManager.count;
        bdm.searchDocuments(config, all, null);
        assertEquals(logins, AxSessionManager.count);

        // Two sessions of one user in the pool, both idle five minutes: both are logged out.
        AxSessionManager sessionMgr = AxSessionManager.getInstance();
        AxSession first = sessionMgr.getSession(BdmContext.getInstance());
        // The first session is still checked out, so this call needs a second login.
        AxSession second = sessionMgr.getSession(BdmContext.getInstance());
        logins = AxSessionManager.count;
        sessionMgr.releaseSession(first);
        sessionMgr.releaseSession(second);
        // Backdating by 5 * 60 * 1000 = 300000 ms makes both sessions idle for five minutes.
        first.lastUsedTime = second.lastUsedTime = new Date(System.currentTimeMillis() - 5 * 60 * 1000);
        // Running the task directly avoids waiting for the housekeeping timer.
        sessionMgr.new HousekeepingTask().run();
        // The pool key joins data source and user name with an underscore: BDM_bdmuser.
        assertNull(AxSessionManager.unUsedSessionId.get("BDM_bdmuser"));
        assertEquals(logins - 2, AxSessionManager.count);
    }

    @Test
    public void uploadMapsWhatTheApplicationRefuses() throws Exception {
        assertThrows(BdmInvalidAppNameException.class, () -> bdm.uploadDocument(config("AppName", "NOAPP"), file.getPath(), new JSONObject(), null));
        assertThrows(BdmInvalidIndexNameException.class, () -> bdm.uploadDocument(config, file.getPath(), index("NOFIELD", "1"), null));
        // The first upload of DUPLICATE must succeed, and an upload naming only one index value is
        // accepted.
        bdm.uploadDocument(config, file.getPath(), index("INVOICE_NO", "DUPLICATE"), null);
        assertThrows(BdmUniqueKeyViolationException.class, () -> bdm.uploadDocument(config, file.getPath(), index("INVOICE_NO", "DUPLICATE"), null));
        // The value ten is expected to be refused for AMOUNT as an invalid index value.
        assertThrows(BdmInvalidIndexValueException.class, () -> bdm.uploadDocument(config, file.getPath(), index("AMOUNT", "ten"), null));
    }

    @Test
    public void callsMapWrongDataSourceMissingDocumentsAndMalformedDocRef() throws Exception {
        // NODS is a data source the server does not know.
        assertThrows(BdmInvalidDataSourceNameException.class,
                () -> bdm.searchDocuments(config("BdmDataSource", "NODS"), new ArrayList<JSONObject>(Arrays.asList(new JSONObject())), null));
        assertThrows(BdmDocNotFoundException.class, () -> bdm.deleteDocument(config, index("CUSTOMER", "NOBODY"), null));
        // A two-part docRef fails in DocumentReference.parseDocRef before any server call.
        assertThrows(BdmsException.class, () -> bdm.getDocumentByRef(config, "BDM/INVOICES", null));
    }

    @Test
    public void createViewDocumentUrlRefusesOtherDataSourceAndMissingKeyPassword() throws Exception {
        String docRef = upload(null, "VIEW-ERRORS");
        // substring(3) drops BDM, so the docRef becomes OTHER/INVOICES/<id>.
        assertThrows(BdmMismatchDataSourceNameException.class, () -> bdm.createViewDocumentUrl(config, "OTHER" + docRef.substring(3), null));
        // An empty KeyPassword must make encryption fail.
        assertThrows(BdmEncryptionException.class, () -> bdm.createViewDocumentUrl(config("KeyPassword", ""), docRef, null));
    }
}
