package net.ixratra.bdm.services;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 *
 * Class to handle the session creation, maintenance
 */
public class AxSessionManager {
	 /* Schedule housekeeping task in every 5 minutes and remove session objects */
     public static int housekeepingCycle = 300;
    
     Timer timer;
     int housekeepingCounter = 0;
     Calendar calobj;
     protected static int count=0;//Counter for how many session in use
     private static Object instanceLock = new Object();
     private static Object freeMapLock = new Object();
     static ConcurrentHashMap<String, AxSession> inUseSessionId = new ConcurrentHashMap<String, AxSession>();
     static ConcurrentHashMap<String, ArrayList> unUsedSessionId = new ConcurrentHashMap<String, ArrayList>(); 
     static Logger  logger = Logger.getLogger(BdmContext.class.getName());
     private static volatile AxSessionManager instance = null;

     /**
      * The first getInstance call starts the housekeeping timer here, before any session exists.
      */
     private AxSessionManager() { 
                this.scheduleHousekeeping(housekeepingCycle);
     }

    /**
     * Only the first caller, checked again under instanceLock, builds the manager, so only one
     * housekeeping timer is scheduled this way.
     */
    public static AxSessionManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null)
                    instance = new AxSessionManager();
            }
        }
        return instance;
    }
    public void scheduleHousekeeping(int seconds) {
         timer = new Timer();
         // First run is immediate, then every seconds * 1000 ms; with 300 that is every 300000 ms,
         // five minutes. new Timer() runs on a non-daemon thread.
         timer.schedule(new HousekeepingTask(), 0, seconds * 1000);
    }

    
     /**
      *  
     	Method to get user session. 
         * @param  bdmContext BdmContext object
         * @return AxSession Bdm aX user session object.
      * @throws InterruptedException 
     */
	protected AxSession getSession(BdmContext bdmContext) throws InterruptedException{
		  AxSession obj;
		  // Free-pool key, e.g. data source "ds" and user "u" give "ds_u"; releaseSession and
		  // delete build the same form.
		  String unUseMapUserDetails=bdmContext.getDataSource()+"_"+bdmContext.getUserName();	 
		  // A pooled session is reused before any new login; only when none is free does the code
		  // log in.
		  obj = this.getFreeSessionId(unUseMapUserDetails);
		  if (obj == null) {
			  obj = new AxSession(bdmContext); 
			  String ticket = null;
			  try {
				  // Each successful login adds one to count; delete subtracts one per logout.
				  obj.session =  bdmContext.getClient().login(ticket, bdmContext.getDataSource(), bdmContext.getUserName(), bdmContext.getPassword(), 0);  
				  count++;
				  System.out.println("count of license ="+count+" and sessionid="+obj.session);
				  //Add entry to concurrentMap
				  obj.lastUsedTime =calobj.getInstance().getTime();
				  obj.inUse = true;
				  // The in-use map is keyed by dataSource_sessionId, not by user, so several
				  // sessions of one user get separate entries.
				  String inUseMapUserDetails=obj.dataSource+"_"+obj.session;
				  boolean updated=this.updateInUseMap(inUseMapUserDetails,obj);
				  if (!updated) {
					  System.out.print("please try again");
				  }
			  } catch (InterruptedException e){
			      e.printStackTrace(); 
			  }
		  } else {
			      obj.dataSource=bdmContext.getDataSource();
			      obj.userName=bdmContext.getUserName();
			      obj.lastUsedTime =calobj.getInstance().getTime();
			      obj.inUse = true;
			      String inUseMapUserDetails=obj.dataSource+"_"+obj.session;
			      boolean updated=this.updateInUseMap(inUseMapUserDetails,obj);
			      if (!updated) {
				  logger.debug("Please try again as the synchronization clash occurred while performing your request");
			      }             
	      }
	      if (logger.isDebugEnabled()){
	          String message = String.format("License count reached to = %s", count);
	          logger.debug(message);
	      }
		  return obj;            
	  }
          
	/* Look up in free maps to find free session objects
	 * Update the concurrent maps before return valid session object
	*/
	private AxSession getFreeSessionId(String unUseMapUserDetails) throws InterruptedException {
		ArrayList<AxSession> tempList = null;
		// The list is read and the session taken out of it under freeMapLock, so two requests never
		// take the same session.
		synchronized (freeMapLock) {
			tempList = unUsedSessionId.get(unUseMapUserDetails); 
			if (tempList != null){
				// Takes the most recently released session; updateFreeMap and delete drop a key once
				// its list empties, since get(size - 1) on an empty list throws.
				AxSession obj = tempList.get(tempList.size() - 1);
				boolean updated = this.updateFreeMap(unUseMapUserDetails,obj,"remove");
				if (!updated) {
				   logger.debug("Please try again as the synchronization clash occurred while performing your request");
				}
				return obj;
			 } else {
				  return null;
			  }
		}
	}

	/* Update the concurrent hash maps after getting session object
	 * unUseMapUserDetails = (dataSource + "_" + userName)
	 * inUseMapUserDetails = (dataSource + "_" + sessionId)
	 * obj bdm aX object
	*/
	private static boolean updateInUseMap(String inUsemapUserDetails,AxSession obj) throws InterruptedException{
		// put replaces any earlier entry under the same dataSource_sessionId key.
		inUseSessionId.put(inUsemapUserDetails,obj);
		return true;
	}
        
       protected void releaseSession(AxSession obj) throws InterruptedException {
		// A call whose getSession failed has no session to release.
		if (obj == null) return;
		String userDetails = obj.dataSource + "_" + obj.userName;
		
		// Housekeeping measures idle time from this release timestamp.
		obj.lastUsedTime =calobj.getInstance().getTime();
		obj.inUse = false;
		inUseSessionId.remove(obj.dataSource + "_" + obj.session);
		boolean updated = this.updateFreeMap(userDetails,obj,"add");
		if (!updated) {
			logger.debug("Please try again as the synchronization clash occurred while performing your request");
		}
	}
       
	/* Update the concurrent hash maps after using the session object
	* Update the free session object map, so it can be reused
	*/    
	private static boolean updateFreeMap(String unUseMapUserDetails, AxSession obj, String operation) {
		// The whole read, change and store is done under freeMapLock, so two concurrent releases can't
		// each store a list of their own.
		synchronized (freeMapLock) {
			 ArrayList<AxSession> list = new ArrayList<AxSession>();	
			 // With the key absent, the new empty list is used, so an "add" makes the released session
			 // the key's first entry.
			 if (unUsedSessionId.get(unUseMapUserDetails) != null){
				 list = unUsedSessionId.get(unUseMapUserDetails);
			 } 
			 if (operation.equals("remove")) {
				 // A session no longer in the list (a request took it) is reported as false.
				 if (!list.remove(obj)) {
					 return false;
				 }
				 // An empty list is removed, not stored, so lookups find either no list or a non-empty
				 // one.
				 if (list.isEmpty()){
					 unUsedSessionId.remove(unUseMapUserDetails);
					 return true;
				 }
			 } else if (operation.equals("add")) {
				 list.add(obj);
			 }
			 // The list is stored back under its key; an operation other than "remove" or "add" stores
			 // it unchanged.
			 unUsedSessionId.put(unUseMapUserDetails, list);
			 return true;
		}
	 }
	
	class HousekeepingTask extends TimerTask {
		  Calendar calobj;
		  public void run() {
			  SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
			  AxSession temp;
			  // Works on a copy of the map's values so delete can change the map during the loop.
			  List<ArrayList> values=new ArrayList<ArrayList>(unUsedSessionId.values());
			  for (int i=0;i<values.size()&&!values.isEmpty();i++){
				  Date d1 = new Date();
				  Date d2 = null;
				  ArrayList<AxSession> sessionList;
				  // The loop walks a copy, taken under freeMapLock; delete removes from it and from the
				  // live list under the session's key.
				  synchronized (freeMapLock) {
					  sessionList=new ArrayList<AxSession>(values.get(i));
				  }
				  for (int j=0;j<sessionList.size();j++){
					  temp=sessionList.get(j);
					  // Both times are formatted to whole seconds and parsed again, so
					  // milliseconds drop out of the difference.
					  String currentTime=sdf.format(calobj.getInstance().getTime());
					  String objTime=sdf.format(temp.lastUsedTime);
					  try {
					      d1 = sdf.parse(objTime);
					      d2 = sdf.parse(currentTime);
					  } catch (ParseException e) {
					      e.printStackTrace();
					  }
					  //in milliseconds
					  long diff = d2.getTime() - d1.getTime();
					  // Minute part within the hour: 7380000 ms is 123 minutes, giving diffMinutes
					  // 3 and diffHours 2.
					  long diffMinutes = diff / (60 * 1000) % 60;
					  long diffHours = diff / (60 * 60 * 1000);
					  System.out.println("Current Time: " + calobj.getInstance().getTime());
					  // A session survives only when under five minutes idle in total, e.g. 4 min
					  // 59 s kept, 5 min 0 s removed.
					  if (diffMinutes < 5 && diffHours == 0) {
					  //Session last used less than 5 minutes ago, so don't remove the session object
					  }else {
						  if (!delete(temp, sessionList)) {
					    	  	System.out.println("Delete called again and return value is ="+delete(temp,sessionList));
						  }
						  // delete took the session out of sessionList, so the next one now stands at j.
						  j--;
					  }
				  }
			  }
		  }
		  
		  /* Logout and clean up
		   * obj aX Session object
		   * sessionList Session object list
		   */ 
		  private boolean delete(AxSession obj, ArrayList sessionList){
				BdmContext bdmContext = BdmContext.getInstance(); 
			    sessionList.remove(obj);//Remove it from the copy
			    // Takes the session out of the live list under its key, not by storing this copy,
			    // so sessions released since the copy stay pooled. A session that a request took
			    // since then is no longer in the live list: it is in use and stays logged in.
			    boolean removed=updateFreeMap(obj.dataSource+"_"+obj.userName, obj, "remove");//Remove it from the list
			    if (!removed) {
			    	logger.debug("Please try again as the synchronization clash occurred while performing your request");
			    	return true;
			    }
			    // Logs out once the session is out of the pool, then decrements count.
			    bdmContext.getClient().logout(obj.session); //logout from aX
			    AxSessionManager.count--;
		        return true;
		    }
	}
}
