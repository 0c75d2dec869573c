/*
 * Holds one shared set of connection settings for the services. initBDM reads a JSON object of
 * parameters, stores the values of the keys it recognizes, ignores any other key, and builds the
 * SOAP client from the web services URL. The getters then hand these values out, for example to
 * session code that logs in with the user name, password and data source.
 */
package net.ixratra.bdm.services;

import com.documentum.ax.webservices.AxServicesInterface;
import com.documentum.ax.webservices.AxServicesInterfaceSoap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import net.ixratra.bdm.exception.BdmsException;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/* Represents the services context for BDM Service, such as the client, BDM connection details
   such as BDM url and credentials */

public class BdmContext {
	  
        private static XMLConfiguration xml;
        static Logger  logger = Logger.getLogger(BdmContext.class.getName());
        private String wxLoc;
        private String userName;
        private String password;
        private String dataSource;
        private String appName;
        private String keyPassword;
        private AxServicesInterface service;
        private AxServicesInterfaceSoap client; 
        private static BdmContext instance;
        
        private BdmContext(){
        }
        /* Create/ return BdmContext object */
        public static synchronized BdmContext getInstance(){
            if(instance == null){
                instance = new BdmContext();             
            }
            return instance;
        }
        
      public void initBDM( JSONObject bdmConfigParams) throws BdmsException {
        String wsdlLoc = null;
    	try{  String value = null;
    	  for (Iterator iterator = bdmConfigParams.keys(); iterator.hasNext();) {
	            String key = (String) iterator.next();
		        // With null as the default, a key that has no usable string value stops the whole
		        // setup with a BdmsException, and fields set by earlier keys keep their new
		        // values.
		        value = bdmConfigParams.optString(key, null);
	 	       if (value == null) {
	        	    throw new BdmsException("Missing parameter "+ key +" exception");
	       		}
	        	 if (key.equals("AXWebServicesUrl"))  wsdlLoc = value;
	        	 else if (key.equals("AXWebAccessURL")) wxLoc = value;
	        	 else if (key.equals("Username")) userName = value;
	        	 else if (key.equals("Password")) password = value;
	        	 else if (key.equals("BdmDataSource")) dataSource = value;
	        	 else if (key.equals("KeyPassword")) keyPassword = value;
	         	 else if (key.equals("AppName")) appName = value;
         		}
	            // If no AXWebServicesUrl key was given, wsdlLoc is still null and the text has no
	            // protocol, so URL construction fails and is reported as a BdmsException.
	            URL wsdlURL = new URL(wsdlLoc + "?wsdl"); 
	            this.service = new AxServicesInterface(wsdlURL);
	            // getClient returns null until a call to initBDM has reached this line.
	            this.client = service.getAxServicesInterfaceSoap12();
		} catch (MalformedURLException exp) {
            throw new BdmsException ("MalformedURLException", exp);
		}catch (JSONException jsne){
	    	   throw new BdmsException ("JSONException", jsne);
	    }


    }

    public String getWxLoc(){
        return wxLoc;
    }
    
    public String getUserName(){
        return userName;
    }
    
    public String getPassword(){
        return password;
    }
    
    public String getDataSource(){
        return dataSource;
    }
    
    public String getMepDataSource(String vpdiCode) {
    	// For a data source "DS" and code "EU" the result is "DS_EU"; a null or empty code gives
    	// plain "DS".
    	if (vpdiCode != null && vpdiCode.length() != 0) {
    		return dataSource+"_"+vpdiCode;
    	}
    	return dataSource;
    }
    
    public String getAppName(){
        return appName;
    }
    public void setAppName( String appName){
        this.appName = appName;
    }
    
    public String getKeyPassword(){
        return keyPassword;
    }
   
    public AxServicesInterface getService(){
        return service;
    }
    
    public AxServicesInterfaceSoap getClient(){
        return client;
    }
    
    public void setDataSource( String dataSource){
        this.dataSource = dataSource;
    }
    
}
