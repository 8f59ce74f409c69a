package app.comms;

import app.structure.SessionController;

/**
 * Starts a session afresh.
 */
public class StateResetter {
	private static StateResetter resetter;

	private StateResetter(){}

	public static synchronized StateResetter getInstance() {
		if (resetter == null) {
			resetter = new StateResetter();
		}

		return resetter;
	}

	/**
	 * @param sessionId the new session id
	 * @param clearHistory true to clear the message history, so own sequence numbers start again
	 */
	public void reset(int sessionId, boolean clearHistory) {
		SessionController.getInstance().setSessionId(sessionId);
		if (clearHistory) {
			CommsHistory.getInstance().reset();
		}
	}
}
