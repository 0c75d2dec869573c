/*
 * Runs every BDMManager call once, in order, against a local server. Two temp text files are
 * uploaded with invoice index values and then found again by getDocuments and searchDocuments. One
 * is read, updated and given a view URL. Then one is removed by docRef and the other by query
 * before the remaining matches are printed. Every call takes the same config object, and the
 * docRefs that uploadDocument returns are what the later calls address.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import net.ixratra.bdm.services.BDMManager;
import net.ixratra.bdm.vo.ViewDocVO;

import org.json.JSONObject;

/* Plays a caller of BDMManager against the stand-in AX web services server on localhost (port as argument, 8089 by default). */
public class Example {

    public static void main(String[] args) throws Exception {
        // The port is the first argument when one is given, else 8089; both URLs put in config
        // point at this same host and port.
        String server = "http://localhost:" + (args.length > 0 ? args[0] : "8089");
        JSONObject config = new JSONObject()
                .put("AXWebServicesUrl", server + "/AxServicesInterface.asmx")
                .put("AXWebAccessURL", server + "/AppXtender/")
                .put("Username", "bdmuser").put("Password", "bdmpass")
                .put("BdmDataSource", "BDM").put("KeyPassword", "example-key").put("AppName", "INVOICES");
        BDMManager bdm = new BDMManager();

        Path first = Files.writeString(Files.createTempFile("invoice", ".txt"), "Invoice 1001");
        Path second = Files.writeString(Files.createTempFile("invoice", ".txt"), "Invoice 1002");
        // With the trailing null the configured data source is kept, so the docRef is expected in
        // the form BDM/INVOICES/<id>, as the tests check.
        String ref1 = bdm.uploadDocument(config, first.toString(), new JSONObject("{INVOICE_NO: '1001', CUSTOMER: 'ACME', AMOUNT: '250.00'}"), null);
        String ref2 = bdm.uploadDocument(config, second.toString(), new JSONObject("{INVOICE_NO: '1002', CUSTOMER: 'ACME', AMOUNT: '75'}"), null);
        System.out.println("uploaded: " + ref1 + " " + ref2);

        for (ViewDocVO doc : bdm.getDocuments(config, new JSONObject("{CUSTOMER: 'ACME'}"), null)) {
            System.out.println("getDocuments: " + doc.getDocAttributes() + " " + doc.getViewURLNoCredential());
        }
        // Invoice 1001 matches both queries, yet searchDocuments is expected to list it only once.
        ArrayList<JSONObject> queries = new ArrayList<>(Arrays.asList(new JSONObject("{INVOICE_NO: '1001'}"), new JSONObject("{CUSTOMER: 'ACME'}")));
        System.out.println("searchDocuments: " + bdm.searchDocuments(config, queries, null));

        System.out.println("getDocumentByRef: " + bdm.getDocumentByRef(config, ref1, null));
        // Only AMOUNT is named, so INVOICE_NO and CUSTOMER keep their values, as the second read
        // shows.
        bdm.updateDocument(config, ref1, new JSONObject("{AMOUNT: '300'}"), null);
        System.out.println("after updateDocument: " + bdm.getDocumentByRef(config, ref1, null));
        System.out.println("createViewDocumentUrl: " + bdm.createViewDocumentUrl(config, ref1, null));

        bdm.deleteDocumentByDocRef(config, ref1, null);
        System.out.println("deleteDocument by query: " + bdm.deleteDocument(config, new JSONObject("{INVOICE_NO: '1002'}"), null));
        System.out.println("left: " + bdm.searchDocuments(config, queries, null));
        // AxSessionManager's housekeeping timer runs on a non-daemon thread.
        System.exit(0);
    }
}
