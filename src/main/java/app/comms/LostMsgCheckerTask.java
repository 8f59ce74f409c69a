package app.comms;

import java.util.concurrent.Callable;

/**
 * Checks whether an asked-for message has arrived: "" when it has, else "sourceId,localSeqNo".
 */
public class LostMsgCheckerTask implements Callable<String> {
	private String sourceId;
	private int localSeqNo;

	public LostMsgCheckerTask(String sourceId, int localSeqNo) {
		this.sourceId = sourceId;
		this.localSeqNo = localSeqNo;
	}

	public String call() {
		if (CommsHistory.getInstance().getMessage(sourceId, localSeqNo) != null) {
			return "";
		}

		return sourceId + "," + localSeqNo;
	}
}
