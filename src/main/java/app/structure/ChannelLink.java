package app.structure;

import app.comms.RcvChannel;
import app.comms.SendChannel;
import app.config.AppConfig;

/**
 * The receive and send channels of one relationship.
 */
public class ChannelLink {
	private RcvChannel rcvChannel;
	private SendChannel sendChannel;

	public ChannelLink(RcvChannel rcvChannel, SendChannel sendChannel) {
		this.rcvChannel = rcvChannel;
		this.sendChannel = sendChannel;
	}

	public RcvChannel getRcvChannel() {
		return rcvChannel;
	}

	public SendChannel getSendChannel() {
		return sendChannel;
	}

	public void closeChannels() {
		rcvChannel.shutdownNow();
		sendChannel.shutdownNow();
	}

	/**
	 * Tells the other peer to close its side, then closes both channels.
	 */
	public void initCloseConnection() {
		Peer me = AppConfig.getInstance().getMe();
		sendChannel.put(new Message("NO_FORWARD", me.getId(), "CLOSE_CONNECTION",
				me.toString()).toString());
		closeChannels();
	}
}
