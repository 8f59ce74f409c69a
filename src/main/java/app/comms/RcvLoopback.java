package app.comms;

import app.structure.Message;

/**
 * Receives this peer's own user data, which never comes back over a link.
 */
public class RcvLoopback extends RcvChannel {

	public void put(String data) {
		Message message = Message.createMessage(data);
		if (message != null) {
			CommsManager.getInstance().rcvMsg(message);
		}
	}
}
