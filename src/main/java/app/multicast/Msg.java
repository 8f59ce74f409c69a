package app.multicast;

/**
 * A user message as handed to the MsgRcvListener: who sent it and what it says.
 */
public class Msg {
	private String source;
	private String contents;

	public Msg(String source, String contents) {
		this.source = source;
		this.contents = contents;
	}

	public String getSource() {
		return source;
	}

	public String getContents() {
		return contents;
	}
}
