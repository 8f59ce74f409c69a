/*
 * Keeps a per-node vector of the highest accepted sequence number and uses it to deliver peer
 * messages in order. rcvMsg accepts the first message from an unseen node outright, accepts a
 * later one only when it is exactly next and its vector is not ahead of ours, ignores duplicates,
 * and buffers anything that skips ahead while requesting the gap. After each acceptance doUpdate
 * drains buffered messages that have become deliverable. Vectors travel as text "id~seq|id~seq|";
 * stampOwnMessage attaches ours to outgoing messages, and accepted messages are kept as text so
 * getMessage can answer requests. Requests go down the tree from the root and up from every other
 * node.
 */
package app.comms;

import app.config.AppConfig;
import app.status.StatusManager;
import app.structure.Message;
import app.util.FileOutput;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommsHistory {
	private static CommsHistory history;
	private Log log = LogFactory.getLog(CommsHistory.class);
	/**
	 * Node id to last accepted sequence number; a missing entry reads as 0, which rcvMsg treats as
	 * an unknown node.
	 */
	private Map<String, Integer> stateVector = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Per source, sequence number to the message's toString text, rebuilt with
	 * Message.createMessage when read back.
	 */
	private Map<String, Map<Integer, String>> msgAccepted = Collections.synchronizedMap(new HashMap<String, Map<Integer, String>>());
	/**
	 * Per source, messages that arrived ahead of the expected number, kept in insertion order
	 * until doUpdate releases or discards them.
	 */
	private Map<String, Map<Integer, String>> msgOutOfSeq = Collections.synchronizedMap(new HashMap<String, Map<Integer, String>>());
	/**
	 * Read once here and again in reset, so a changed configuration takes effect only after reset.
	 */
	private String myId = AppConfig.getInstance().getMe().getId();

	private MsgTracker tracker;

	private CommsHistory() {
		addState(myId, 0);
		tracker = new MsgTracker();
	}

	/**
	 * Creates the instance lazily on the first call.
	 */
	public static CommsHistory getInstance() {
		if (history == null) {
			history = new CommsHistory();
		}

		return history;
	}
	/**
	 * Returns true only if the id had an entry; afterwards the next message from that id is
	 * treated as from an unknown source.
	 */
	public synchronized boolean removeState(String id) {
		FileOutput.getInstance().logToFile("states.log", "removeState of id: " + id);
		return stateVector.remove(id) != null;
	}

	/**
	 * Returns the messages now deliverable in order: this message followed by any buffered ones it
	 * released; empty when the message is ignored, buffered, our own or carries no vector.
	 */
	public synchronized List<Message> rcvMsg(final Message msg) {
		Vector<Message> toReturn = new Vector<Message>();
		String states = msg.getStates().trim();

		if (states.equals("")) {
			log.info("No States found");
			return toReturn;
		}

		String sourceId = msg.getSourceId();
		int msgLocalSeqNo = msg.getLocalSeqNo();
		
		FileOutput.getInstance().logToFile("states.log", "Rcved Message-> From: " + sourceId + ", this msg state: " + msgLocalSeqNo);

		// Our own messages were already recorded by stampOwnMessage when sent.
		if (sourceId.equals(myId)) {
			FileOutput.getInstance().logToFile("states.log", "Own message found");
			return toReturn;
		}

		// The first message from a node sets the baseline whatever its number: a first seq of 7
		// sets state 7, so 8 is expected next.
		if (getState(sourceId) == 0) {
			log.info("Accepting Msg from unknown source: " + sourceId + ", msgLocalSeqNo: " + 
					msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
			FileOutput.getInstance().logToFile("states.log", "Accepting Msg from unknown source: " + sourceId + ", msgLocalSeqNo: " + 
					msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
			acceptMsg(msg);
			addState(sourceId, msgLocalSeqNo);
			toReturn.add(msg);
			toReturn.addAll(doUpdate());
			
			askUnknownStateMsg(sourceId, states);
		}
		else {
			// With state 5, seq 5 gives 0 and is ignored, seq 6 gives 1 and is accepted if in
			// synch, seq 8 gives 3 and is buffered while 6 and 7 are requested.
			int diff = msgLocalSeqNo - getState(sourceId);
			if (diff <= 0) {
				log.debug("Ignore Msg");
				FileOutput.getInstance().logToFile("states.log", "Message ignore");
				// already seen; do not add to history
			}
			else if (diff == 1 && stateInSynch(sourceId, states)) {
				FileOutput.getInstance().logToFile("message.log", "Synch Message: \n\t ** " + msg.toString());
				log.info("Message in Synch with my state vector. sourceId: " + sourceId + ", msgLocalSeqNo: " + 
						msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
				FileOutput.getInstance().logToFile("states.log", "Message in Synch with my state vector. sourceId: " + sourceId + ", msgLocalSeqNo: " + 
						msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
				log.info("I m freeing the delay - rcvMsg");
				FileOutput.getInstance().logToFile("states.log", "I m freeing the delay - rcvMsg");
				// Releases the hold that the lost-message branch sets through delayMsgSent.
				Delayer.getInstance().freeDelay();
				acceptMsg(msg);
				addState(sourceId, msgLocalSeqNo);
				toReturn.add(msg);
				toReturn.addAll(doUpdate());
				
				askUnknownStateMsg(sourceId, states);
			}
			else {
				FileOutput.getInstance().logToFile("message.log", "Lost Message: \n\t ** " + msg.toString());
				log.warn("Message lost synch with my state vector. sourceId: " + sourceId + ", msgLocalSeqNo: " + 
						msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
				FileOutput.getInstance().logToFile("states.log", "Lost Message: \n\t ** " + msg.toString());
				Delayer.getInstance().delayMsgSent();
				addMsgToOutOfSeq(msg);
				askForMsg(sourceId, states);
				
				askUnknownStateMsg(sourceId, states);
			}
		}

		return toReturn;
	}

	/**
	 * Repeats passes over the buffer until a pass removes nothing, because accepting one message
	 * can make another eligible. With state 5 and a buffer holding 7 then 6, the first pass skips
	 * 7 and accepts 6, and the next pass accepts 7. Messages with diff of zero or less are dropped
	 * as already covered.
	 */
	private synchronized List<Message> doUpdate() {
		boolean hasNotLoopAll = true;
		Vector<Message> toRemove = new Vector<Message>();
		Vector<Message> toReturn = new Vector<Message>();
		while (hasNotLoopAll) {
			Iterator<String> iterStr = msgOutOfSeq.keySet().iterator();
			while (iterStr.hasNext()) {
				Map<Integer, String> map = msgOutOfSeq.get(iterStr.next());
				Iterator<Integer> iterInt = map.keySet().iterator();
				while (iterInt.hasNext()) {
					Message msg = Message.createMessage(map.get(iterInt.next()));
					String states = msg.getStates().trim();
					String sourceId = msg.getSourceId();
					int msgLocalSeqNo = msg.getLocalSeqNo();
					int diff = msgLocalSeqNo - getState(sourceId);


					if (diff <= 0) {
						toRemove.add(msg);
						continue;
					}

					// found message to update!
					else if (diff == 1 && stateInSynch(sourceId, states)) {
						log.info("Found message in outOfSeq to update!! source: " + sourceId + ", msgLocalSeqNo: " + 
								msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));
						FileOutput.getInstance().logToFile("states.log", "Found message in outOfSeq to update!! source: " + sourceId + ", msgLocalSeqNo: " + 
								msgLocalSeqNo + ", getState(sourceId): " + getState(sourceId));

						acceptMsg(msg);
						addState(sourceId, msgLocalSeqNo);
						
						askUnknownStateMsg(sourceId, states);
						
						toRemove.add(msg);
						toReturn.add(msg);
					}
				}
			}
			if (toRemove.size() == 0) {
				hasNotLoopAll = false;
			}
			else {
				// Removal waits until iteration ends because changing the maps while their
				// iterators are live would throw ConcurrentModificationException.
				for (Message m : toRemove) {
					removeMsgFromOutOfSeq(m);
				}

				toRemove.clear();
				System.gc();
			}
		}
		
		return toReturn;
	}

	/**
	 * Fails when, for any known node other than the sender, the message claims a higher number
	 * than we hold, meaning the sender had seen something we have not; with our B at 3, an entry
	 * B~4 returns false. Nodes we hold at 0 and the sender's own entry are skipped.
	 */
	private synchronized boolean stateInSynch(String sourceId, String states) {
		FileOutput.getInstance().logToFile("states.log", "Checking other state ofthis  message");
		StringTokenizer statesToken = new StringTokenizer(states, "|");
		while (statesToken.hasMoreTokens()) {
			StringTokenizer tokens = new StringTokenizer(statesToken.nextToken(), "~");
			String nodeId = tokens.nextToken();
			int msgLocalSeqNo = Integer.parseInt(tokens.nextToken());
			
			if (!nodeId.equals(sourceId)) {
				int stateInSV = getState(nodeId);
				if (stateInSV > 0 && msgLocalSeqNo > stateInSV) {
					FileOutput.getInstance().logToFile("states.log", "State failed -> " + 
							"NodeId: " + nodeId + ", current State " + stateInSV + ", state in msg: " + msgLocalSeqNo);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * For each known node in the vector other than us, including the sender, requests every number
	 * from our state plus one up to the claimed one that is not already buffered, registering each
	 * with the tracker. The numbers are compressed into ranges: state 2, claim 7, with 5 buffered
	 * asks for 3, 4, 6, 7 and builds "3-4,6-7", sent as "B~3-4,6-7".
	 */
	private void askForMsg(String sourceId, String states) {
		StringTokenizer statesToken = new StringTokenizer(states, "|");
		while (statesToken.hasMoreTokens()) {
			StringTokenizer tokens = new StringTokenizer(statesToken.nextToken(), "~");
			String nodeId = tokens.nextToken();
			int msgLocalSeqNo = Integer.parseInt(tokens.nextToken());
			if (!nodeId.equals(myId)) {
				int stateInSV = getState(nodeId);
				if (stateInSV > 0) {
					int diff = msgLocalSeqNo - stateInSV;
					if (diff > 0) {
						log.debug("nodeId: " + nodeId + ", msgLocalSeqNo: " + msgLocalSeqNo + ", getState(nodeId): " + stateInSV);

						// missing states are requested as ranges, e.g. "3-5,7"
						StringBuffer buffer = new StringBuffer();
						int prevState = -1;
						boolean hasStartLink = true;
						for (int i = 0; i < diff; i++) {
							int msgStateToAsk = stateInSV + 1 + i;
							log.debug("nodeId: " + nodeId + ", curStateToAsk: " + msgStateToAsk);

							if (!isMsgInOutOfSeq(nodeId, msgStateToAsk)) {
								tracker.addCheckerOnLostMsg(nodeId, msgStateToAsk);
								// A number one above the previous requested one extends the run; a
								// "-" is written only at the start of the run, and its end is
								// written when the run breaks or after the loop.
								if (msgStateToAsk - prevState == 1) { // continuous
									if (!hasStartLink) {
										hasStartLink = true;
										buffer.append("-");
									}
								}
								else { // found missing sequence
									// A gap after a single number just adds ",n"; a gap after an
									// open run first writes the run's last number to close it.
									if (!hasStartLink) {
										buffer.append("," + msgStateToAsk);
									}
									else {
										hasStartLink = false;
										if (prevState > 0) { // close the open range
											buffer.append(prevState + ",");
										}
										buffer.append(msgStateToAsk);
									}
								}
								prevState = msgStateToAsk;
							}
						}

						// Closes a range still open at the end, turning "3-" into "3-4".
						if (hasStartLink == true && prevState > 0) {
							buffer.append(prevState);
						}

						if (buffer.length() > 0) {
							buffer.insert(0, nodeId + "~");

							Message msg = new Message("NO_FORWARD", myId, "MESSAGE_REQUEST", buffer.toString());
							log.info("ask for missing msg: " + buffer.toString());
							FileOutput.getInstance().logToFile("message.log", "Request for missing msg: \n\t ** " + buffer.toString());
							FileOutput.getInstance().logToFile("states.log", "Request for missing msg: \n\t ** " + buffer.toString());
							if (StatusManager.getInstance().isRoot()) {
								CommsManager.getInstance().forwardDown(msg);
							}
							else {
								CommsManager.getInstance().forwardUp(msg);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Requests the exact message "id~seq" for each node in the vector that we hold at 0, other
	 * than the sender and us, so its baseline can be learned.
	 */
	private void askUnknownStateMsg(String sourceId, String states) {
		StringTokenizer statesToken = new StringTokenizer(states, "|");
		while (statesToken.hasMoreTokens()) {
			StringTokenizer tokens = new StringTokenizer(statesToken.nextToken(), "~");
			String nodeId = tokens.nextToken();
			int msgLocalSeqNo = Integer.parseInt(tokens.nextToken());
			
			if (!nodeId.equals(sourceId) && !nodeId.equals(myId) && getState(nodeId) == 0) {
				String stateMsgReq = nodeId + "~" + msgLocalSeqNo;
				log.info("Asking unknown state msg of: " + stateMsgReq);
				FileOutput.getInstance().logToFile("states.log", "Asking unknown state msg of: " + stateMsgReq);
				Message msg = new Message("NO_FORWARD", myId, "MESSAGE_REQUEST", stateMsgReq);
				if (StatusManager.getInstance().isRoot()) {
					CommsManager.getInstance().forwardDown(msg);
				}
				else
					CommsManager.getInstance().forwardUp(msg);
			}
		}
	}
	
	private void addMsgToOutOfSeq(Message msg) {
		Map<Integer, String> map = msgOutOfSeq.get(msg.getSourceId());
		if (map == null) {
			map = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());
			msgOutOfSeq.put(msg.getSourceId(), map);
		}

		// Keyed by sequence number, so a repeated arrival replaces the earlier copy.
		map.put(msg.getLocalSeqNo(), msg.toString());
	}

	private void removeMsgFromOutOfSeq(Message msg) {
		Map<Integer, String> map = msgOutOfSeq.get(msg.getSourceId());
		if (map != null) {
			map.remove(msg.getLocalSeqNo());
		}
	}

	/**
	 * Lets askForMsg skip numbers already buffered.
	 */
	private boolean isMsgInOutOfSeq(String nodeId, int msgLocalSeqNo) {
		Map<Integer, String> map = msgOutOfSeq.get(nodeId);
		if (map == null)
			return false;

		if (map.get(msgLocalSeqNo) == null)
			return false;

		return true;
	}

	private void acceptMsg(Message msg) {
		Map<Integer, String> map = msgAccepted.get(msg.getSourceId());
		if (map == null) {
			map = Collections.synchronizedMap(new MsgHistory<Integer, String>());
			msgAccepted.put(msg.getSourceId(), map);
		}

		map.put(msg.getLocalSeqNo(), msg.toString());
		FileOutput.getInstance().logToFile("states.log", "Message accepted, state: " + msg.getLocalSeqNo());
	}

	/**
	 * Returns null when nothing is stored for the node or number; otherwise a new Message parsed
	 * from the stored text.
	 */
	public Message getMessage(String nodeId, int msgLocalSeqNo) {
		Map<Integer, String> map = msgAccepted.get(nodeId);
		if (map == null) 
			return null;

		String contents = map.get(msgLocalSeqNo);
		if (contents == null)
			return null;

		return Message.createMessage(contents);
	}

	/**
	 * Clears all three maps and restarts our own state at 0; the tracker is left as it is.
	 */
	public synchronized void reset() {
		stateVector.clear();
		msgAccepted.clear();
		msgOutOfSeq.clear();
		myId = AppConfig.getInstance().getMe().getId();
		addState(myId, 0);
	}

	/**
	 * Increments our own counter, for example from 4 to 5, and stamps it on the message along with
	 * the current vector, which already includes the new value. It then stores the message so
	 * requests for it can be answered.
	 */
	public synchronized void stampOwnMessage(Message msg) {
		int newState = getState(myId) + 1;
		addState(myId, newState);
		msg.setLocalSeqNo(newState);
		msg.setStates(getStates());
		acceptMsg(msg);
	}

	private synchronized void addState(String nodeId, int msgLocalSeqNo) {
		stateVector.put(nodeId, msgLocalSeqNo);
		FileOutput.getInstance().logToFile("states.log", "ID: " + nodeId 
				+ ", new state: " + msgLocalSeqNo);
	}

	private int getState(String nodeId) {
		Integer msgLocalSeqNo = stateVector.get(nodeId);
		if (msgLocalSeqNo == null)
			return 0;

		return msgLocalSeqNo;
	}

	/**
	 * Each entry ends with "|", in HashMap order; an empty map yields a single space, which rcvMsg
	 * trims to empty and treats as having no states.
	 */
	private String getStates() {
		if (stateVector.size() == 0) {
			return " ";
		}

		StringBuffer buffer = new StringBuffer();
		Iterator<String> iter = stateVector.keySet().iterator();
		while (iter.hasNext()) {
			String nodeId = iter.next();
			int msgLocalSeqNo = stateVector.get(nodeId);
			buffer.append(nodeId + "~" + msgLocalSeqNo + "|");
		}

		return buffer.toString();
	}
}
