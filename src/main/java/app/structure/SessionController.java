/*
 * Holds one process-wide session id in a lazily created singleton. The id sits in an
 * AtomicInteger, so threads read and replace it without locking. initSession draws a random int
 * and stores it through setSessionId, which also logs it.
 */
package app.structure;

import app.util.FileOutput;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionController {
	
	private static SessionController controller;

	private AtomicInteger sid = new AtomicInteger(0);
	
	private SessionController(){}
	
	public static synchronized SessionController getInstance() {
		if (controller == null) {
			controller = new SessionController();
		}
		
		return controller;
	}
	
	public void setSessionId(int sessionId) {
		sid.getAndSet(sessionId);
		
		FileOutput.getInstance().logToFile("structure.log", "SID: " + sessionId);
	}
	
	public int getSessionId() {
		return sid.get();
	}
	
	public boolean isSameSession(int sessionId) {
		if (sid.get() == sessionId) {
			return true;
		}
		
		return false;
	}
	
	public void initSession(){
		setSessionId(generate());
	}
	
	public int generate(){
		// Any int may come back, including zero or negative values.
		return new Random().nextInt();
	}
}
