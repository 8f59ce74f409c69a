import app.comms.CommsManager;
import app.config.AppConfig;
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.util.ConnectionTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

/**
 * An example user of the middleware: runs the peer of ./app.properties, prints each message
 * received and each loss reported, and sends each line typed as user data.
 *
 * Usage: ExamplePeer [-parent PEER] [-child PEER]...
 * where PEER is id,ip,commPort,statusPort,0 (the text of a Peer). With no parent this peer is
 * the root; each child named may link up to it.
 */
public class ExamplePeer implements MsgRcvListener {

	public void msgReceived(Msg msg) {
		System.out.println(msg.getSource() + ": " + msg.getContents());
	}

	public void msgLost(Map<String, Set<Integer>> lostMsg) {
		System.out.println("lost: " + lostMsg);
	}

	public static void main(String[] args) throws IOException {
		Peer me = AppConfig.getInstance().getMe();
		StatusManager statusManager = StatusManager.getInstance();
		CommsManager comms = CommsManager.getInstance();
		comms.setMsgListener(new ExamplePeer());
		comms.listen();

		Peer parent = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			Peer peer = Peer.createPeer(args[i + 1]);
			if (args[i].equals("-parent")) {
				parent = peer;
			} else if (args[i].equals("-child")) {
				comms.pendingPeer(peer, new PeerLink(me.getId(), peer.getId(), 0, 0), null);
			}
		}

		if (parent == null) {
			statusManager.setMeAsRoot();
		} else {
			parent.setAddressToUse(new ConnectionTest(parent).testConnection());
			comms.linkup(parent, new PeerLink(me.getId(), parent.getId(), 0, 0));
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			comms.sourceForward(new Message("FORWARD_UP", me.getId(), "USER_DATA", line), true);
		}
		comms.stopAllComms();
		System.exit(0);
	}
}
