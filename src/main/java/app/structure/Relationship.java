package app.structure;

import app.comms.RcvChannel;
import app.comms.SendChannel;

/**
 * A realised link with a parent or a child, with its pair of channels.
 */
public class Relationship {
	private Peer peer;
	private ChannelLink channels;
	private boolean isParent;

	public Relationship(Peer peer, RcvChannel rC, SendChannel sC, boolean isParent) {
		this(peer, new ChannelLink(rC, sC), isParent);
	}

	public Relationship(Peer peer, ChannelLink channels, boolean isParent) {
		this.peer = peer;
		this.channels = channels;
		this.isParent = isParent;
	}

	public Peer getPeer() {
		return peer;
	}

	public ChannelLink getChannels() {
		return channels;
	}

	public boolean isParent() {
		return isParent;
	}
}
