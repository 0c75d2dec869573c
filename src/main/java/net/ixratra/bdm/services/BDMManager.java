/*
 * Uploads, searches, reads, updates and deletes documents through an AX web service, and builds
 * links that open a document in its viewer page. Each public method first loads the JSON
 * configuration into the shared BdmContext singleton, and most then change its data source or app
 * name. Apart from createViewDocumentUrl, each method then borrows a session from AxSessionManager
 * and returns it in a finally block. BdmHelper resolves app ids, runs queries and encrypts
 * parameters, while index, lock and delete calls go straight to the SOAP client held by the
 * context. SOAP faults are turned into specific Bdm exceptions by matching substrings of the fault
 * message, and most other failures are wrapped in BdmsException.
 */
package net.ixratra.bdm.services;

import com.documentum.ax.webservices.AxServicesInterfaceSoap;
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
import com.xtendersolutions.webxtender.security.crypto.CryptoException;
import com.xtendersolutions.webxtender.security.crypto.WxCrypto5;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.soap.SOAPFaultException;

import net.ixratra.bdm.DocumentReference;
import net.ixratra.bdm.exception.BdmDocNotFoundException;
import net.ixratra.bdm.exception.BdmEncryptionException;
import net.ixratra.bdm.exception.BdmInvalidAppNameException;
import net.ixratra.bdm.exception.BdmInvalidDataSourceNameException;
import net.ixratra.bdm.exception.BdmInvalidIndexNameException;
import net.ixratra.bdm.exception.BdmInvalidIndexValueException;
import net.ixratra.bdm.exception.BdmInvalidMepDataSourceNameException;
import net.ixratra.bdm.exception.BdmInvalidQueryValueException;
import net.ixratra.bdm.exception.BdmMismatchDataSourceNameException;
import net.ixratra.bdm.exception.BdmUniqueKeyViolationException;
import net.ixratra.bdm.exception.BdmsException;
import net.ixratra.bdm.helper.BdmHelper;
import net.ixratra.bdm.vo.ViewDocVO;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * This class provides APIs to upload, retrieve, update and delete documents
 */
public class BDMManager {
	/**
	 * Logs under BdmContext's class name, so messages from this class share that logger's category
	 * and level settings.
	 */
	static Logger logger = Logger.getLogger(BdmContext.class.getName());
	
	/**
	 * Upload a file to AX indexer
	 * 
	 * @param bdmConfigParams
	 * 	   Required configurations.
	 * @param fileName
	 * 	   Path to the file being uploaded.    
	 * @param docAttributes
	 * 	  Extra attributes for the uploaded doc
	 * @param vpdiCode
	 *    VPDI company code
	 * @return docRef
	 *    A unique Id that represents the uploaded file.
	 * @throws BdmsException
	 * @throws InterruptedException 
	 * @throws JSONException 
	 */
	public String uploadDocument(JSONObject bdmConfigParams, String fileName, JSONObject docAttributes, String vpdiCode) throws BdmsException, InterruptedException, JSONException {
		
		// The config is re-parsed into a separate JSONObject so the two password keys can be
		// removed for the log without changing the caller's object; each method below uses the
		// same copy.
		if(logger.isDebugEnabled()) {
			JSONObject psdSkip = new JSONObject(bdmConfigParams.toString());
			psdSkip.remove("KeyPassword");
			psdSkip.remove("Password");		
			String message = String.format("uploadDocument config=%s, fileName=%s vpdiCode=%s", psdSkip.toString(), fileName, vpdiCode);
			logger.debug(message);
		}	
		
		BdmContext bdmContext = BdmContext.getInstance();
		bdmContext.initBDM(bdmConfigParams);
		BdmHelper util = BdmHelper.getInstance();
		// The company code is appended to the data source on the shared context after initBDM. For
		// example, data source DS with vpdiCode 07 becomes DS_07. A null code or a null data
		// source leaves the configured value unchanged.
		if(vpdiCode != null && bdmContext.getDataSource() != null) {
			bdmContext.setDataSource(bdmContext.getDataSource() + "_" + vpdiCode);
		}
		
		AxSessionManager sessionMgr = AxSessionManager.getInstance();
		AxSession axsession = null;

		try {

			axsession = sessionMgr.getSession(bdmContext);
			
			// An app id of 0 means the configured app name is unknown, and this is reported before
			// any document is created.
			Short appId = util.getAppId(axsession.session, bdmContext);
			if(appId == 0){
				throw new BdmInvalidAppNameException(bdmContext.getAppName());
			}
			
			// createNewDoc gets the suffixed data source, so the docRef built below names the same
			// data source the document was stored in.
			long docId = util.createNewDoc(axsession.session, bdmContext.getDataSource(), appId, fileName, docAttributes, bdmContext);
			
			
			// The returned reference combines data source, app name and the new doc id, which the
			// docRef-based methods below parse back.
			DocumentReference docRef = new DocumentReference(bdmContext.getDataSource(), bdmContext.getAppName(), docId);
			return docRef.getDocRef();
			
		} 
		
		catch (BdmInvalidIndexNameException e) {
			throw e;	
		}
		catch (BdmInvalidAppNameException e) {
			throw e;	
		}
		catch (SOAPFaultException e) {
			logger.error("Create AX documents fails.", e);
			String msg = e.getMessage();
			// The fault text decides the exception, and the substrings are tested in this order. A
			// message containing both "check data source name" and "unique key violation"
			// therefore maps to the data source exception.
			if(msg.indexOf("check data source name") >= 0) {
				throw new BdmInvalidDataSourceNameException(bdmContext.getDataSource(), e);
			}
			else if(msg.indexOf("unique key violation") >= 0) {
				throw new BdmUniqueKeyViolationException("unique key violation", e);
			}
			else if(msg.indexOf("Invalid index value") != -1) {
				throw new BdmInvalidIndexValueException(msg);
			}
			else{
				throw new BdmsException("SOAPException", e);
			}

		} 
		catch (Exception e) {
			throw new BdmsException("Exception", e);

		}	
		finally{
			// The session is released only when one was obtained; if getSession threw, there is
			// nothing to give back.
			if(axsession != null){
				sessionMgr.releaseSession(axsession);
			}
		}
	}	
	
	/**
	 * List all the documents in the AX indexer, which match the given query
	 * 
	 * @param bdmConfigParams
	 * 	   Required configurations.
	 * @param queryCriteria
	 * 	   Json formatted query
	 * @param vpdiCode
	 *    VPDI/MEP company code
	 * @return list of view URLs and attributes of the documents matching the query
	 * @throws BdmsException 
	 * @throws InterruptedException 
	 * @throws JSONException 
	 */
	public ArrayList<ViewDocVO> getDocuments(JSONObject bdmConfigParams, JSONObject queryCriteria, String vpdiCode) throws BdmsException, InterruptedException, JSONException {
		if(logger.isDebugEnabled()) {
			JSONObject psdSkip = new JSONObject(bdmConfigParams.toString());
			psdSkip.remove("KeyPassword");
			psdSkip.remove("Password");		
			String msg = String.format("getDocuments config=%s, queryCriteria=%s vpdiCode=%s}", psdSkip.toString(), queryCriteria.toString(), vpdiCode);
			logger.debug(msg);
		}	
		
		BdmContext bdmContext = BdmContext.getInstance();
		bdmContext.initBDM(bdmConfigParams);
		
		BdmHelper util = BdmHelper.getInstance();

			if(vpdiCode != null && bdmContext.getDataSource() != null) {
				bdmContext.setDataSource(bdmContext.getDataSource() + "_" + vpdiCode);
			}

		AxSessionManager sessionMgr = AxSessionManager.getInstance();
		AxSession axsession = null;
		ArrayList<ViewDocVO> viewDocs = new ArrayList<ViewDocVO>();
		JSONObject fieldNames = new JSONObject();
		
		try {

			axsession = sessionMgr.getSession(bdmContext);

			// The app id is resolved from the context and passed with the JSON query to
			// BdmHelper.getDocuments.
			AxSearchResults axRes = util.getDocuments(axsession.session, util.getAppId(axsession.session, bdmContext), queryCriteria, bdmContext);

			//create document view URL;
			String url = bdmContext.getWxLoc() + "IDocument.aspx";
			URL domain = new URL(url);
	
			// Maps each column's FieldID, as a string, to its display name; a repeated FieldID
			// keeps the last DisplayName seen.
			ArrayList<AxQueryColumn> columns = axRes.Columns;
			for(Iterator<AxQueryColumn> iterator = columns.iterator(); iterator.hasNext();) {
				AxQueryColumn col = iterator.next();
				fieldNames.put(Integer.toString(col.FieldID), col.DisplayName);
			}
			// One crypto instance serves every item, but the credential string is still encrypted
			// again for each result.
			WxCrypto5  wxcrypto5 = new WxCrypto5();
			for(Iterator<AxSearchResultItem> iterator = axRes.Results.iterator(); iterator.hasNext();) {
				AxSearchResultItem resultItem = iterator.next();
				
				Map<String, String> attribs = new HashMap<String, String>();
				// DOCID is stored first, so a column whose display name is also DOCID would
				// overwrite it.
				attribs.put("DOCID", Long.toString(resultItem.getDocID()));
				// Walks result fields by position, up to the number of distinct column ids. Each
				// item needs at least that many fields, and each field's ID must be a key in fieldNames,
				// or getString throws. Columns sharing a FieldID count once.
				for(int i=0; i < fieldNames.length(); i++){
			            attribs.put(fieldNames.getString(Integer.toString(((AxFieldValue) resultItem.Fields.get(i)).ID)), ((AxFieldValue) resultItem.Fields.get(i)).Value);
		            }								                
				
				// The credentials are encrypted with the key password. They are then packed with
				// data source, app name, doc id and display mode into a single ParamEnc value,
				// which is encrypted under the same key password.
				String encryptedCredentials =  wxcrypto5.GenUrlCryptString50("", bdmContext.getUserName(),bdmContext.getPassword(), bdmContext.getKeyPassword());
				String keys [] =   new String[]{"Credentials","DataSource", "AppName", "DocId", "DispMode"};
				String values[] =   new String[]{encryptedCredentials,bdmContext.getDataSource(), bdmContext.getAppName(), Long.toString(resultItem.getDocID()), "11"};
				String paramEnc = util.encryptParameters(keys, values, bdmContext.getKeyPassword());
				// domain is concatenated through URL.toString, which gives back the wxLoc-based
				// address built above.
				String link = domain+"?ParamEnc=" + paramEnc;
				
				// The second link carries the same values as plain query parameters and leaves out
				// the credentials.
				String queryParams = "?DataSource="+bdmContext.getDataSource()+
					     "&AppName="+bdmContext.getAppName()+
					     "&DocId="+resultItem.getDocID()+
					     "&DispMode=11";
				
				ViewDocVO viewDoc = new ViewDocVO();
				viewDoc.setViewURL(link);
				viewDoc.setViewURLNoCredential(domain+queryParams);				
				viewDoc.setDocAttributes(attribs);				
				viewDocs.add(viewDoc);	
			}
		}

		catch (MalformedURLException e) {
			logger.error("MalformatedURL", e);
			throw new BdmsException("MalformedURLException", e);
		} 
		catch (CryptoException e){
			logger.error("WxCrypto fails.", e);
			throw new BdmsException("CryptoException", e);
		}
		catch (Exception e) {
			logger.error("Query AX documents fails.", e);
			throw new BdmsException("Exception", e);

		}
		finally {
			sessionMgr.releaseSession(axsession);
		}
		
		return viewDocs;

	}	
	
	/**
	 * List all the documents in AX indexer, which match one of the given queries
	 * 
	 * @param bdmConfigParams
	 * 	   Required configurations.
	 * @param queryCriterias
	 * 	   Json formatted queries
	 * @param vpdiCode
	 *    VPDI/MEP company code
	 * @return List<JSONObject> documents matching any of the queries
	 * @throws BdmsException 
	 * @throws InterruptedException 
	 * @throws JSONException 
	 */
	public ArrayList<JSONObject> searchDocuments(JSONObject bdmConfigParams, ArrayList<JSONObject> queryCriterias, String vpdiCode) throws BdmsException, InterruptedException, JSONException {
		if(logger.isDebugEnabled()) {
			JSONObject psdSkip = new JSONObject(bdmConfigParams.toString());
			psdSkip.remove("KeyPassword");
			psdSkip.remove("Password");		
			String msg = String.format("searchDocuments config=%s, queryCriteria=%s vpdiCode=%s}", psdSkip.toString(), queryCriterias.toString(), vpdiCode);
			logger.debug(msg);
		}	
		
		BdmContext bdmContext = BdmContext.getInstance();
		bdmContext.initBDM(bdmConfigParams);
		
		BdmHelper util = BdmHelper.getInstance();
		// dsn is used only to name the data source in the fault mapping. The queries themselves
		// use the context, whose data source is not suffixed with vpdiCode in this method.
		String dsn = bdmContext.getMepDataSource(vpdiCode);
		ArrayList<JSONObject> docs= new ArrayList<JSONObject>();
		
		AxSessionManager sessionMgr = AxSessionManager.getInstance();
		AxSession axsession = null;
		
		try {
			axsession = sessionMgr.getSession(bdmContext);
			String appName = bdmContext.getAppName();
			short appId = util.getAppId(axsession.session, bdmContext);
			if(appId == 0){
				throw new BdmInvalidAppNameException(appName);
			}
			
			// The application's field list is fetched once and reused by every query in the loop.
			AxApplicationFields appFields = util.getApplicationFields(axsession.session, appId, bdmContext);
			
			// docIds spans all queries, so a document matched by several queries is returned once,
			// with the first query's columns. For example, queries returning docs 5,7 and then 7,9
			// yield 5, 7 and 9 in that order.
			Set<Long> docIds = new HashSet<Long>();
			for(JSONObject queryCriteria:  queryCriterias) {
				AxSearchResults axRes =  util.queryAxDocuments(axsession.session, appId, appFields, queryCriteria, bdmContext);
				
				// Column names are rebuilt for each query because each result carries its own
				// column list.
				Map<String, String> fieldNameMap = new HashMap<String, String>();
				ArrayList<AxQueryColumn> columns = axRes.Columns;
				for(AxQueryColumn col: columns) {				
					fieldNameMap.put(Integer.toString(col.FieldID), col.DisplayName);
				}		
				
				ArrayList<AxSearchResultItem> results = axRes.Results;
				for(AxSearchResultItem resultItem: results) {
					long docId = resultItem.getDocID();
					// skip documents already returned by a previous query
					if(docIds.contains(docId)) {
						continue;
					}
					docIds.add(docId);
					
					JSONObject doc = new JSONObject();
					doc.put("dmType", appName);
					
					//document reference (aka docRef)
					String docRef = String.format("%s/%s/%d", axRes.DataSourceName, appName, docId);
					// The docRef uses the data source name reported in the search result rather
					// than dsn. For example, DS_07, app INVOICES and doc 42 give
					// DS_07/INVOICES/42.
					doc.put("docRef", docRef);
					doc.put("docId", Long.toString(docId));
					doc.put("objRef", resultItem.getObjectReference());
					
					Map<String, String> attribs = new HashMap<String, String>();
					ArrayList<AxFieldValue> fields = resultItem.Fields;
					for(AxFieldValue fieldValue: fields) {
						short fieldId = fieldValue.ID;
						// Field values are named through the column map by ID; a field whose ID
						// has no column ends up under a null key.
						String key = fieldNameMap.get(Short.toString(fieldId));
						attribs.put(key, fieldValue.Value);
					}
					
			        doc.put("indexes", attribs);
			        if(logger.isDebugEnabled())  logger.debug(doc.toString());
			        docs.add(doc);
				}
			}

		} 
		catch (BdmInvalidAppNameException e) {
			throw e;	
		} 
		catch (BdmInvalidIndexNameException e) {
			throw e;	
		} 
		catch (MalformedURLException e) {
			logger.error("MalformatedURL", e);
			throw new BdmsException("MalformedURLException", e);
		} 
		catch (SOAPFaultException e) {
			// Faults are mapped by message text and report dsn, the MEP data source for the given
			// code.
			logger.error("Query AX documents fails.", e);
			String msg = e.getMessage();	
			if(msg.indexOf("check data source name") != -1) {
				throw new BdmInvalidDataSourceNameException(dsn, e); 
			}
			else if(msg.indexOf("Invalid query value") != -1) {
				throw new BdmInvalidQueryValueException(msg);
			}	
			else{
				throw new BdmsException("SOAPException", e);
			}

		} 
		catch (Exception e) {
			logger.error("Query AX documents fails.", e);
			throw new BdmsException("Exception", e);

		}
		finally {
			sessionMgr.releaseSession(axsession);
		}
		
		return docs;

}	
	/**
	 * Get a document's indexes from AX indexer by document reference Id
	 * 
	 * @param bdmConfig
	 * 	   Required configurations.
	 * @param docRef
	 * 	   A unique Id returned by uploadDocument method
	 * @param vpdiCode
	 *    VPDI (Company) code
	 * @return document indexes, or null when no document is found
	 * @throws BdmsException, JSONException 
	 * @throws InterruptedException 
	 */
	public JSONObject getDocumentByRef(JSONObject bdmConfig, String docRef, String vpdiCode) throws BdmsException, InterruptedException, JSONException{
		if(logger.isDebugEnabled()) { 
			JSONObject psdSkip = new JSONObject(bdmConfig.toString());
			psdSkip.remove("KeyPassword");
			psdSkip.remove("Password");		
			String msg = String.format("getDocument: bdmConfig=%s docRef=%s vpdiCode=%s", psdSkip.toString(), docRef, vpdiCode);
			logger.debug(msg);
		}
		
		// The docRef is parsed before the configuration is loaded, and its app name and doc id
		// drive the lookup.
		DocumentReference docReference = DocumentReference.parseDocRef(docRef);
		BdmContext bdmContext = BdmContext.getInstance();
		bdmContext.initBDM(bdmConfig);
		
		BdmHelper util = BdmHelper.getInstance();
		AxServicesInterfaceSoap client = bdmContext.getClient();
		
		// The lookup uses the MEP data source for vpdiCode, not the data source carried in the
		// docRef. The app name and the doc id come from the docRef.
		String dsn = bdmContext.getMepDataSource(vpdiCode); 
		String userName = bdmContext.getUserName();
		
		JSONObject doc = null;
		AxSessionManager sessionMgr = AxSessionManager.getInstance();
		AxSession axsession = null;

		try {
			long docId = docReference.getDocId();
			
			axsession = sessionMgr.getSession(bdmContext);	
			if(logger.isDebugEnabled())  logger.debug(String.format("updateDocument: DSN=%s UserName=%s => session=%s", dsn, userName, axsession.session));
			
			// The docRef's app name replaces the configured one on the shared context before
			// getAppId reads that context, so the id returned belongs to the docRef's app.
			bdmContext.setAppName(docReference.getAppName());
			Short appId = util.getAppId(axsession.session, bdmContext);
			AxDocumentPointer docPointer= new AxDocumentPointer((short)0, dsn, appId, docId, 1, (short)1);
			// The pointer is serialized to XML, the index query returns XML, and that reply is
			// deserialized into AxDocumentIndexResults below.
			String result = client.queryDocumentIndexes(axsession.session, docPointer.XmlSerialize(true), 0, 10, 100);
			if(logger.isDebugEnabled())  logger.debug(String.format("AxDocumentIndexResults: %s", result));
			
			AxDocumentIndexResults axRes = new AxDocumentIndexResults();
			axRes.XmlDeserialize(result);
			
			// If the count is 0, doc stays null, which is this method's "not found" result. If
			// there are several results, only the first is converted and a warning is logged.
			if(axRes.Count > 0) {
				if(axRes.Results.size() > 1) {
		    		String msg =  String.format("Multiple document indexes found for docId(%d) from appName(%s)", docId, docReference.getAppName());
		    		logger.warn(msg);
		    	}	
				
			    AxDocumentIndex axDocIndex = (AxDocumentIndex) axRes.Results.get(0);
			    if(logger.isDebugEnabled())  logger.debug(String.format("AxDocumentIndex:", axDocIndex.toString()));
			      
			    // The JSON is built from dsn and the docRef's app name, not from the data source
			    // written in the docRef.
			    doc = util.convertToJSON(dsn, docReference.getAppName(), axDocIndex);
			}  
		}	

		catch (SOAPFaultException e) {
			logger.error("Get AX document by docRef fails.", e);
			String msg = e.getMessage();	
			if(msg.indexOf("check data source name") != -1) {
				throw new BdmInvalidDataSourceNameException(dsn, e); 
			}		
			// Any SOAP fault other than a data source error is reported as document not found and
			// carries the fault message.
			throw new BdmDocNotFoundException(e.getMessage(), e);	
		}
		catch (Exception e) {
			logger.error("Get AX document by docRef fails.", e);
			throw new BdmsException("Exception", e);
		}
		finally{
			sessionMgr.releaseSession(axsession);
		}	
		
		return doc;
	}
	
	/**
	 * Update a document
	 * 
	 * @param bdmConfig
	 * 	   Required configurations.
	 * @param docRef
	 * 	   A unique Id returned by uploadDocument method
	 * @param newDocIndexes
	 * 	   Document attributes which will overwrite the corresponding ones.
	 * @param vpdiCode
	 *    VPDI/MEP company code
	 * @throws BdmsException 
	 * @throws InterruptedException 
	 * @throws JSONException 
	 */
	public void updateDocument(JSONObject bdmConfig, String docRef, JSONObject newDocIndexes, String vpdiCode) throws BdmsException, InterruptedException, JSONException{
		if(logger.isDebugEnabled()) { 
			JSONObject psdSkip = new JSONObject(bdmConfig.toString());
			psdSkip.remove("KeyPassword");
			psdSkip.remove("Password");		
			String msg = String.format("updateDocument: bdmConfig=%s docRef=%s queryCriteria=%s vpdiCode=%s", psdSkip.toString(), docRef, newDocIndexes.toString(), vpdiCode);
			logger.debug(msg);
		}
		
		DocumentReference docReference = DocumentReference.parseDocRef(docRef);
		BdmContext bdmContext = BdmContext.getInstance();
		bdmContext.initBDM(bdmConfig);
		
		BdmHelper util = BdmHelper.getInstance();
		AxServicesInterfaceSoap client = bdmContext.getClient();
		
		String dsn = bdmContext.getMepDataSource(vpdiCode); 
		String userName = bdmContext.getUserName();
		
		AxSessionManager sessionMgr = AxSessionManager.getInstance();
		AxSession axsession = null;

		try {
			long docId = docReference.getDocId();
			
			axsession = sessionMgr.getSession(bdmContext);
		
			if(logger.isDebugEnabled())  logger.debug(String.format("updateDocument: DSN=%s UserName=%s => session=%s", dsn, userName, axsession.session));
			
			// As in getDocumentByRef, the docRef's app name is set on the context before the app
			// id is resolved. An id of 0 stops the update before anything is queried.
			bdmContext.setAppName(docReference.getAppName());
			Short appId = util.getAppId(axsession.session, bdmContext);
			if(appId == 0){
				throw new BdmInvalidAppNameException(bdmContext.getAppName());
			}
			AxDocumentPointer docPointer= new AxDocumentPointer((short)0, dsn, appId, docId, 1, (short)1);
			
			// The current index is read first; its object is later edited and sent back whole.
			String result = client.queryDocumentIndexes(axsession.session, docPointer.XmlSerialize(true), 0, 10, 100);
			if(logger.isDebugEnabled())  logger.debug(String.format("AxDocumentIndexResults: %s", result));
			
			AxDocumentIndexResults axRes = new AxDocumentIndexResults();
			axRes.XmlDeserialize(result);
			
			// When no index is found, the method returns without locking or changing anything, and
			// no exception is raised.
			if(axRes.Count > 0) {	
				// The document is locked before its index is modified and unlocked afterwards, also
				// when the modification fails.
				result = client.lockDocument(axsession.session, docPointer.XmlSerialize(true));
				try {
					AxDocument axDoc = new AxDocument();
					// The lock reply is parsed into an AxDocument and logged at debug level.
					axDoc.XmlDeserialize(result);
					if(logger.isDebugEnabled())  logger.debug(String.format("AxDocument: %s", result));
					
					if(axRes.Results.size() > 1) {
			    		String msg =  String.format("Muntiple documen tindex found for appId(%d) docId(%d)", appId, docId);
			    		logger.warn(msg);
			    	}	
					
				    AxDocumentIndex axDocIndex = (AxDocumentIndex) axRes.Results.get(0);
				    if(logger.isDebugEnabled())  logger.debug(String.format("AxDocumentIndex:", axDocIndex.toString()));
				      
				    // assignIndexValues writes the new values into the first index object in
				    // place. That same object is then serialized for modifyDocumentIndex, so it
				    // must be called before the modify call.
				    util.assignIndexValues(appId, axDocIndex, newDocIndexes);
				      
				    if(logger.isDebugEnabled())  logger.debug(String.format("Updated DocIndexes:%s" ,axDocIndex.XmlSerialize(true)));
				    client.modifyDocumentIndex(axsession.session, docPointer.XmlSerialize(true), 0, axDocIndex.XmlSerialize(true), true, true);
				} finally {
				    // The unlock runs in finally, so the lock is released even if
				    // assignIndexValues or modifyDocumentIndex throws. An exception thrown by the
				    // unlock itself would replace the original one.
				    result = client.unlockDocument(axsession.session, docPointer.XmlSerialize(true));
				    if(logger.isDebugEnabled())  logger.debug(String.format("UnlockDocument:",result));
				}
			}  
		}	
		catch (BdmInvalidIndexNameException e) {
			throw e;	
		}
		catch (BdmInvalidAppNameException e) {
			throw e;	
		}
		catch (SOAPFaultException e) {
			logger.error("Update AX documents fails.", e);
			// The checks run in order: data source, unknown document id (reported with the
			// caller's docRef), unique key, then invalid index value. Any other fault becomes a
			// generic BdmsException.
			String msg = e.getMessage();	
			if(msg.indexOf("check data source name") != -1) {
				throw new BdmInvalidDataSourceNameException(dsn, e); 
			}
			else if(msg.indexOf("Invalid Document ID") != -1) {
				throw new BdmDocNotFoundException(docRef, e); 
			}
			else if(msg.indexOf("unique key violation") >= 0) {
				throw new BdmUniqueKeyViolationException("unique key violation", e);
			}			
			else if(msg.indexOf("Invalid index value") != -1) {
				throw new BdmInvalidIndexValueException(msg);
			}
			else{
				throw new BdmsException("SOAPException", e);
			}
		}
		catch (Exception e) {
			logger.error("Update AX document fails.", e);
			throw new BdmsException("Exception", e);
			}
		
			finally{
			sessionMgr.releaseSession(axsession);
		}
	}	

	
	/**
	 * Delete the documents matching the query from dmserver.
	 * 
	 * @param bdmConfigParams
	 * 	   Required configurations.
	 * @param queryCriteria
	 * 	  Json formatted query
	 * @param vpdiCode
	 *    VPDI/MEP company code
	 * @return JSONObject with a message and the deleted document ids
	 * @throws BdmsException
	 * @throws InterruptedException 
	 * @throws JSONException 
	 */
	
	public JSONObject deleteDocument(JSONObject bdmConfigParams, JSONObject queryCriteria,String vpdiCode) throws  BdmsException, InterruptedException, JSONException {
		if(logger.isDebugEnabled()) { 
			JSONObject psdSkip = new JSONObject(bdmConfigParams.toString());
			psdSkip.remove("KeyPassword");
			psdSkip.remove("Password");		
			String msg = String.format("deleteDocument: bdmConfig=%s queryCriteria=%s vpdiCode=%s", psdSkip.toString(), queryCriteria.toString(), vpdiCode);
			logger.debug(msg);
		}
		JSONObject xmlJSONObj = null;
		JSONObject result = new JSONObject();
		BdmContext bdmContext = BdmContext.getInstance();
		bdmContext.initBDM(bdmConfigParams);
	
		BdmHelper util = BdmHelper.getInstance();

			// The company code suffix is applied as in uploadDocument, so the query and the object
			// references below both use the suffixed data source.
			if(vpdiCode != null && bdmContext.getDataSource() != null) {
				bdmContext.setDataSource(bdmContext.getDataSource() + "_" + vpdiCode);
			}
			
		ArrayList<Long> docIds = new ArrayList<Long>();
		
		AxSessionManager sessionMgr = AxSessionManager.getInstance();
		AxSession axsession = null;

		try {

			axsession = sessionMgr.getSession(bdmContext);
			Short appId = util.getAppId(axsession.session, bdmContext);
			if(appId == 0){
				throw new BdmInvalidAppNameException(bdmContext.getAppName());
			}


			// Only the doc ids of the matches are kept; the deletion uses these ids, not the
			// search result items.
			AxSearchResults axRes = util.getDocuments(axsession.session, appId, queryCriteria, bdmContext);

		
			for (Iterator<AxSearchResultItem> iterator1 = axRes.Results.iterator(); iterator1.hasNext();) {
				AxSearchResultItem resultItem = iterator1.next();
				docIds.add(resultItem.getDocID());
			}
			
		    // An empty match list ends the call with BdmDocNotFoundException before any delete
		    // request is sent.
		    if(docIds.size() == 0){
			     throw new BdmDocNotFoundException ();
		     }
		    
			AxStringArray objRefArray = new AxStringArray();
			ArrayList<String> items = new ArrayList<String>();
			
	
			for(int i=0;i<docIds.size(); i++){
			  // Each id becomes an object reference //dataSource/DOC/appId/docId/1. For example,
			  // DS_07, app 3 and doc 42 give //DS_07/DOC/3/42/1. The app id is looked up again for
			  // every entry.
			  items.add("//"+bdmContext.getDataSource()+"/DOC/"+util.getAppId(axsession.session, bdmContext)+"/"+docIds.get(i)+"/1");
			}
			objRefArray.Items = items;
		    String json = bdmContext.getClient().deleteDocumentsByRef(axsession.session,objRefArray.XmlSerialize(true));		
		    // The XML reply is converted to JSON with the org.json XML helper, and the
		    // FailureItems text inside AxDocDltRslt decides whether the delete succeeded.
		    xmlJSONObj = XML.toJSONObject(json);
		   String returnvalue = xmlJSONObj.getJSONObject("ax:AxDocDltRslt").getString("ax:FailureItems");
		   // Success means a FailureItems value exactly two characters long. Any other length
		   // throws an Exception, which the generic handler wraps in BdmsException. A missing
		   // element makes getJSONObject or getString throw JSONException, which is wrapped the
		   // same way.
		   if(returnvalue.length() == 2){
		   }else{
			   throw new Exception ("unable to delete the document");
		   }
		   
		   // The result holds a message and the list of ids sent for deletion.
		   result.put("Message", "sucess");
		   result .put("DocId", docIds);
           logger.info("Successfully deleted the document by docref and docid is "+result);

		}

		catch (BdmInvalidAppNameException e) {
			throw e;	
		} catch (BdmInvalidIndexNameException e) {
			throw e;	
		} catch (BdmDocNotFoundException e) {
			// The not-found exception from the empty-match check is passed on without wrapping.
			throw e;	
		} catch (SOAPFaultException e) {
			logger.error("Delete AX documents fails.", e);
			String msg = e.getMessage();	
			if(msg.indexOf("check data source name") != -1) {
				throw new BdmInvalidDataSourceNameException( bdmContext.getDataSource(), e); 
			}
			else if(msg.indexOf("Invalid index value") != -1) {
				throw new BdmInvalidIndexValueException(msg);
			}	
			else{
				throw new BdmsException("SOAPException", e);
			}

		} catch (Exception e) {
			logger.error("Delete AX document fails.", e);
			throw new BdmsException("Exception", e);

		}
		finally {
			sessionMgr.releaseSession(axsession);
		}
		
		return result;



	}
	
	/**
	 * Delete documents from dmserver by document ids.
	 * 
	 * @param bdmConfigParams
	 * 	   Required configurations.
	 * @param docIds
	 * 	   list of document ids
	 * @param vpdiCode
	 *    VPDI/MEP company code
	 * @return JSONObject with a message and the deleted document ids
	 * @throws BdmsException
	 * @throws InterruptedException 
	 * @throws JSONException 
	 */	
	public JSONObject deleteDocument(JSONObject bdmConfigParams, ArrayList<Integer> docIds, String vpdiCode ) throws BdmsException, InterruptedException, JSONException {
		if(logger.isDebugEnabled()) { 
			JSONObject psdSkip = new JSONObject(bdmConfigParams.toString());
			psdSkip.remove("KeyPassword");
			psdSkip.remove("Password");		
			String msg = String.format("deleteDocumentByIds: bdmConfig=%s docIds=%s vpdiCode", psdSkip.toString(), docIds.toString(), vpdiCode);
			logger.debug(msg);
		}

		BdmContext bdmContext = BdmContext.getInstance();
		bdmContext.initBDM(bdmConfigParams);
		
		JSONObject xmlJSONObj = null;
		JSONObject result = new JSONObject();
		BdmHelper util = BdmHelper.getInstance();
		AxSessionManager sessionMgr = AxSessionManager.getInstance();
		AxSession axsession = null;	
		// The company code suffix is applied before the session is taken, so the object references
		// use the suffixed data source.
		if(vpdiCode != null && bdmContext.getDataSource() != null) {
			bdmContext.setDataSource(bdmContext.getDataSource() + "_" + vpdiCode);
		}
		try {
			axsession = sessionMgr.getSession(bdmContext);
			AxStringArray objRefArray = new AxStringArray();
			ArrayList<String> items = new ArrayList<String>();
			// The ids are not looked up first. Each is turned into an object reference with the
			// same pattern as the query-based delete, using the app id of the configured app name.
			for(int i=0;i<docIds.size(); i++){
			  items.add("//"+bdmContext.getDataSource()+"/DOC/"+util.getAppId(axsession.session, bdmContext)+"/"+docIds.get(i)+"/1");
			}
			objRefArray.Items = items;
		    String json = bdmContext.getClient().deleteDocumentsByRef(axsession.session,objRefArray.XmlSerialize(true));
			xmlJSONObj = XML.toJSONObject(json);
			String returnvalue = xmlJSONObj.getJSONObject("ax:AxDocDltRslt").getString("ax:FailureItems");
			// Same success rule as the query-based delete: only a two-character FailureItems value
			// lets the method continue.
			if(returnvalue.length() == 2){
			}else{
				throw new Exception ("unable to delete a document");
			 }
			result.put("Message", "sucess");
			result .put("DocId", docIds);
	        logger.info("Successfully deleted the document by docref and docid is "+result);
	        logger.debug(xmlJSONObj);		    
		}catch (SOAPFaultException e) {
			logger.error("Delete AX documents fails.", e);
			String msg = e.getMessage();	
			if(msg.indexOf("check data source name") != -1) {
				throw new BdmInvalidDataSourceNameException( bdmContext.getDataSource(), e); 
			}
			else if(msg.indexOf("Invalid index value") != -1) {
				throw new BdmInvalidIndexValueException(msg);
			}	
			else{
				throw new BdmsException("SOAPException", e);
			}
		}catch (Exception e) {		
			logger.error("Fails to delete documents.", e);
			throw new BdmsException("Exception", e);
		}finally {
			sessionMgr.releaseSession(axsession);
		}

		return result;
	}
	

	/**
	 * Delete a document from dmserver
	 * 
	 * @param bdmConfigParams
	 * 	   Required configurations.
	 * @param docRef
	 * 	   A unique Id returned by uploadDocument method
	 * @param vpdiCode
	 *    VPDI/MEP company code	
	 * @throws BdmsException 
	 * @throws InterruptedException 
	 * @throws JSONException 
	 */	
	public void deleteDocumentByDocRef(JSONObject bdmConfigParams, String docRef, String vpdiCode) throws BdmsException, InterruptedException, JSONException {
		if(logger.isDebugEnabled()) { 
			JSONObject psdSkip = new JSONObject(bdmConfigParams.toString());
			psdSkip.remove("KeyPassword");
			psdSkip.remove("Password");		
			String msg = String.format("deleteDocumentByIds: bdmConfig=%s docRef=%s vpdiCode", psdSkip.toString(), docRef, vpdiCode);
			logger.debug(msg);
		}
		
		DocumentReference docReference = DocumentReference.parseDocRef(docRef);
		BdmContext bdmContext = BdmContext.getInstance();
		bdmContext.initBDM(bdmConfigParams);
		BdmHelper util = BdmHelper.getInstance();
		// The data source comes from the configuration plus vpdiCode, not from the docRef; only
		// the app name and the doc id are taken from the docRef.
		if(vpdiCode != null && bdmContext.getDataSource() != null) {
			bdmContext.setDataSource(bdmContext.getDataSource() + "_" + vpdiCode);
		}
		
		AxSessionManager sessionMgr = AxSessionManager.getInstance();
		AxSession axsession = null;
	
		try {
			axsession = sessionMgr.getSession(bdmContext);
			bdmContext.setAppName(docReference.getAppName());	
			Short appId = util.getAppId(axsession.session, bdmContext);
			if(appId == 0){
				throw new BdmInvalidAppNameException(bdmContext.getAppName());
			}
			AxStringArray objRefArray = new AxStringArray();
			ArrayList<String> items = new ArrayList<String>();
			// Builds a single object reference. For example, DS_07, app id 3 and doc 42 give
			// //DS_07/DOC/3/42/1.
			String axDocRef = String.format("//%s/DOC/%d/%d/1", bdmContext.getDataSource(), appId, docReference.getDocId());
			items.add(axDocRef);
			objRefArray.Items = items;
		    String json = bdmContext.getClient().deleteDocumentsByRef(axsession.session,objRefArray.XmlSerialize(true));		    
		    // Same success rule as the other deletes: FailureItems must be exactly two characters
		    // long, otherwise the call ends in a BdmsException.
		    if(XML.toJSONObject(json).getJSONObject("ax:AxDocDltRslt").getString("ax:FailureItems").length() != 2){
			    throw new Exception ("unable to delete the document");
		    }
		}catch (BdmInvalidAppNameException e) {
			throw e;	
		}catch (Exception e) {
			logger.error("Fails to delete documents.", e);
			throw new BdmsException("Exception", e);
			}
		finally {
			sessionMgr.releaseSession(axsession);
		}
	}

	/**
	 * Create a URL to view the document in web browser
	 * 
	 * @param bdmConfigParams
	 * 	   Required configurations.
	 * @param docRef
	 * 	   A unique Id returned by uploadDocument method
	 * @param vpdiCode
	 *    VPDI company code	
	 * @return URL of IDocument.aspx with encrypted parameters
	 * @throws BdmsException 
	 * @throws JSONException 
	 */	
	public String createViewDocumentUrl(JSONObject bdmConfigParams, String docRef, String vpdiCode) throws BdmsException, JSONException {
		if(logger.isDebugEnabled()) { 
			JSONObject psdSkip = new JSONObject(bdmConfigParams.toString());
			psdSkip.remove("KeyPassword");
			psdSkip.remove("Password");		
			String msg = String.format("createViewDocumentUrl: bdmConfig=%s docRef=%s vpdiCode", psdSkip.toString(), docRef, vpdiCode);
			logger.debug(msg);
		}
		
		// The docRef is parsed first, because its data source is checked against the configuration
		// before anything is encrypted.
		DocumentReference docReference = DocumentReference.parseDocRef(docRef);	
		String url = null;
		BdmContext bdmContext = BdmContext.getInstance();
		bdmContext.initBDM(bdmConfigParams);
		// Without a company code, the docRef's data source must equal the configured one, ignoring
		// case. With a code, it must equal the MEP data source for that code. For example,
		// ds/APP/1 against a configured DS passes the first check.
		if(vpdiCode == null || vpdiCode.length() == 0) {
			if(docReference.getDataSource().compareToIgnoreCase(bdmContext.getDataSource()) != 0){
				String msg = String.format("Configured dataSource %s doesn't match to dataSource in docRef(%s)", bdmContext.getDataSource(), docRef);
				logger.error(msg);
				throw new BdmMismatchDataSourceNameException(msg);	
			}
		}
		else {
			if(docReference.getDataSource().compareToIgnoreCase(bdmContext.getMepDataSource(vpdiCode)) != 0){
				String msg = String.format("docRef(%s) does not contain a valid MEP AX datasource", docRef);
				logger.error(msg);
				throw new BdmInvalidMepDataSourceNameException(msg);	
			}
		}	
		
		// The app name is upper-cased for the context and for validation, while the encrypted
		// AppName parameter below keeps the docRef's original spelling.
		String appName = docReference.getAppName().toUpperCase();
		bdmContext.setAppName(appName);
		
		BdmHelper util = BdmHelper.getInstance();
		// Validation happens outside the try block, so BdmInvalidAppNameException reaches the
		// caller unwrapped.
		if(!util.validateAppName(bdmContext, appName)){
			throw new BdmInvalidAppNameException(appName);
		}
		// No AX session is opened here; the URL is built locally from the configuration and the
		// docRef.
		try {
			
			String encryptedCredentials = util.encryptCredentials(bdmContext.getUserName(), bdmContext.getPassword(), bdmContext.getKeyPassword());
			String keys [] =   new String[]{"Credentials","DataSource", "AppName", "DocId", "DispMode"};
			// The DataSource parameter is taken from getMepDataSource(vpdiCode) in both branches
			// above, including when vpdiCode is null or empty.
			String values[] =   new String[]{encryptedCredentials,bdmContext.getMepDataSource(vpdiCode), docReference.getAppName(), Long.toString(docReference.getDocId()), "11"};		
	
			String paramEnc = util.encryptParameters(keys, values, bdmContext.getKeyPassword());			
			// The viewer page name follows wxLoc directly, so wxLoc must end with a path
			// separator, as in getDocuments.
			url = String.format("%sIDocument.aspx?ParamEnc=%s", bdmContext.getWxLoc(), paramEnc);
			
		} catch (CryptoException e) {
			String msg = String.format("Encryption fails to createDocumentViewUrl(%s)", docRef);
			logger.error(msg,e);
			throw new BdmEncryptionException(msg, e);		
		}
		
		return url;
	}	
}
