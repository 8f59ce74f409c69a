package app.multicast;

import java.util.Map;
import java.util.Set;

/**
 * Implemented by the user of the middleware and handed to CommsManager.setMsgListener.
 */
public interface MsgRcvListener {
	/**
	 * A user message has been delivered, in causal order.
	 */
	void msgReceived(Msg msg);

	/**
	 * These messages were asked for and have not arrived.
	 *
	 * @param lostMsg the lost sequence numbers keyed by source id
	 */
	void msgLost(Map<String, Set<Integer>> lostMsg);
}
