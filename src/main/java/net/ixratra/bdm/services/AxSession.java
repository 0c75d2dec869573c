package net.ixratra.bdm.services;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/*
Entity class to maintain session details. Session object is used throughout the application.
*/

public class AxSession {

   protected String session;
   protected String dataSource;
   protected String userName;
   protected Date lastUsedTime;
   protected boolean inUse = false;
   static ConcurrentHashMap<AxSession, String> AxsessionMap = new ConcurrentHashMap<AxSession, String>();
    
   Calendar calobj;
   BdmContext bdmContext = BdmContext.getInstance();

   /**
    * @param bdmContext context supplying the user name and data source
    */
   AxSession(BdmContext bdmContext) {
      // These two fields form the free-pool key dataSource_userName, so releaseSession files a
      // session under the same key getSession searches.
      this.userName = bdmContext.getUserName();
      this.dataSource =bdmContext.getDataSource();
   }

   AxSession() {
   }
}
