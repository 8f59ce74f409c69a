/*
 * Lazily created singleton that tracks the highest session id this node has accepted.
 * compareAndSet takes an incoming id only when it is larger, while setSID and
 * setAndGetGeneratedSID overwrite it without comparison.
 */
package app.structure;

import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionTracker {
	
	private Log log = LogFactory.getLog(SessionTracker.class);
	
	private static SessionTracker tracker;
	
	private int sid = 0;
	
	private SessionTracker(){}
	
	public static synchronized SessionTracker getInstance() {
		if (tracker == null) {			
			tracker = new SessionTracker();
		}
		
		return tracker;
	}
	
	public synchronized boolean compareAndSet(int sid) {
		log.warn("my SID: " + this.sid + ", compare SID: " + sid);
		
		// Strictly larger wins: with 5 stored, 7 is stored and returns true, while 5 or 3 return
		// false.
		if (sid > this.sid) {
			this.sid = sid;
			return true;
		}
		
		return false;
	}
	
	public synchronized void setSID(int sid) {
		this.sid = sid;
	}
	
	public synchronized int getSID() {
		return sid;
	}
	
	/**
	 * Sets and returns a random id, possibly negative, under the same lock so no other call slips
	 * between.
	 */
	public synchronized int setAndGetGeneratedSID(){
		setSID(getGeneratedSID());
		return getSID();
	}
	
	public int getGeneratedSID(){
		return new Random().nextInt();
	}
}
