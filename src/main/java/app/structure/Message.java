package app.structure;

/**
 * A message between peers. Its text form holds the seven fields separated by '#', msg last, so
 * that a msg may hold any text, even another message's.
 */
public class Message {
	static final String SEPARATOR = "#";

	private String forwardType;
	private String sourceId;
	private String msgType;
	private String msg;
	private int localSeqNo = 0;
	private String states = " ";
	private int sessionId;

	public Message(String forwardType, String sourceId, String msgType, String msg) {
		this.forwardType = forwardType;
		this.sourceId = sourceId;
		this.msgType = msgType;
		this.msg = msg;
		this.sessionId = SessionController.getInstance().getSessionId();
	}

	/**
	 * Reads the text of toString back.
	 *
	 * @return the Message, or null when the text is not a message
	 */
	public static Message createMessage(String text) {
		String[] fields = text.split(SEPARATOR, 7);
		if (fields.length != 7) {
			return null;
		}

		try {
			Message message = new Message(fields[0], fields[1], fields[2], fields[6]);
			message.setLocalSeqNo(Integer.parseInt(fields[3]));
			message.setStates(fields[4]);
			message.sessionId = Integer.parseInt(fields[5]);
			return message;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getForwardType() {
		return forwardType;
	}

	public void setForwardType(String forwardType) {
		this.forwardType = forwardType;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getLocalSeqNo() {
		return localSeqNo;
	}

	public void setLocalSeqNo(int localSeqNo) {
		this.localSeqNo = localSeqNo;
	}

	public String getStates() {
		return states;
	}

	public void setStates(String states) {
		this.states = states;
	}

	public int getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		return forwardType + SEPARATOR + sourceId + SEPARATOR + msgType + SEPARATOR + localSeqNo
				+ SEPARATOR + states + SEPARATOR + sessionId + SEPARATOR + msg;
	}
}
