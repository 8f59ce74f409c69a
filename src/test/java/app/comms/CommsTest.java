/*
 * Runs peer A of ./app.properties inside the test JVM as root and plays its child X over real
 * sockets. childLinksUp links X up once for the whole class. Two ServerSockets take X's comm and
 * status ports and queue every framed Message A sends there, while X's upward traffic goes through
 * a SendChannel to A's comm port. Deliveries and loss reports from the multicast listener land in
 * their own queues. All tests share this state and A's single instances, so each test either
 * clears a queue first or filters it by message type and text prefix.
 */
package app.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.Wire;
import app.config.AppConfig;
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.structure.SessionController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This JVM runs peer A of ./app.properties as root. The test plays its child X with plain
 * sockets: what A sends to X's comm and status ports is queued, and X sends up with a SendChannel.
 */
public class CommsTest {
	static BlockingQueue<Msg> received = new LinkedBlockingQueue<>();
	static BlockingQueue<Map<String, Set<Integer>>> lost = new LinkedBlockingQueue<>();
	/**
	 * down holds what A sends to X's comm port; atStatus holds what it sends to X's status port.
	 */
	static BlockingQueue<Message> down = new LinkedBlockingQueue<>();
	static BlockingQueue<Message> atStatus = new LinkedBlockingQueue<>();
	static CommsManager comms;
	static StatusManager status;
	static SendChannel up;
	static Peer x;
	static Message linkupAck, announced, firstLatency;

	@BeforeClass
	public static void childLinksUp() throws Exception {
		status = StatusManager.getInstance();
		comms = CommsManager.getInstance();
		comms.setMsgListener(new MsgRcvListener() {
			public void msgReceived(Msg msg) {
				received.add(msg);
			}

			public void msgLost(Map<String, Set<Integer>> lostMsg) {
				lost.add(lostMsg);
			}
		});
		comms.listen();
		status.setMeAsRoot();

		int xComm = serve(down), xStatus = serve(atStatus);
		x = Peer.createPeer("X,127.0.0.1," + xComm + "," + xStatus + ",0.0");
		// X is registered as pending under its id before its LINKUP is sent.
		comms.pendingPeer(x, new PeerLink("A", "X", 0, 0), null);
		up = new SendChannel(InetAddress.getLoopbackAddress(), AppConfig.getInstance().getCommPort());
		up.put(new Message("NO_FORWARD", "X", "LINKUP", x.toString()).toString());
		// These three waits capture what linkupIsAckedAnnouncedAndMeasured checks: the ack on X's
		// comm port, the new-peer announcement at X's status port and A's first latency update for
		// link A,X.
		linkupAck = next(down, "LINKUP_ACK", "");
		announced = next(atStatus, "NEW_PEER_LINKUP", "");
		firstLatency = next(down, "UPDATE_PEER_LINK", "A,X,");

		// source L skips state 2, which never comes: its loss is awaited by lostMessageIsReported
		send("USER_DATA", "L", 1, "l1");
		// After L~1, sequence number 3 leaves a gap at 2, so A must send down a request for L~2.
		send("USER_DATA", "L", 3, "l3");
		next(down, "MESSAGE_REQUEST", "L~2");
		Delayer.getInstance().freeDelay();
	}

	/** Queues each framed message sent to a new port; returns the port. */
	static int serve(final BlockingQueue<Message> queue) throws IOException {
		// Port 0 lets the system pick a free port. Each accepted connection gets its own reading
		// thread, so repeated connections from A are all queued.
		final ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			while (true) {
				try {
					final Socket sock = server.accept();
					new Thread(() -> {
						try {
							while (true) {
								queue.add(Message.createMessage(Wire.readFrame(sock.getInputStream())));
							}
						} catch (IOException e) {
							// closed, or a probe that sends nothing
						}
					}).start();
				} catch (IOException e) {
					// A failing accept ends the accepting thread.
					return;
				}
			}
		}).start();
		return server.getLocalPort();
	}

	static Message next(BlockingQueue<Message> queue, String msgType, String msgStart) throws InterruptedException {
		return next(queue, msgType, msgStart, 20000);
	}

	/** The first message of that type and start that comes within millis, else null. */
	static Message next(BlockingQueue<Message> queue, String msgType, String msgStart, long millis)
			throws InterruptedException {
		// Polls in 200 ms steps and drops every non-matching message it takes, so those messages
		// are no longer in the queue for later calls.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Message msg = queue.poll(200, TimeUnit.MILLISECONDS);
			if (msg != null && msg.getMsgType().equals(msgType) && msg.getMsg().startsWith(msgStart)) {
				return msg;
			}
		}
		return null;
	}

	/** X sends up a stamped message of source whose state vector holds only its own state. */
	static void send(String msgType, String source, int seqNo, String text) {
		Message msg = new Message("FORWARD_UP", source, msgType, text);
		msg.setLocalSeqNo(seqNo);
		// For example, seqNo 4 from X gives the vector X~4|.
		msg.setStates(source + "~" + seqNo + "|");
		up.put(msg.toString());
	}

	static List<String> contents(int count) throws InterruptedException {
		List<String> contents = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// A slot stays null when nothing arrives within 20 seconds, so a missing delivery
			// fails the list comparison instead of blocking forever.
			Msg msg = received.poll(20, TimeUnit.SECONDS);
			contents.add(msg == null ? null : msg.getContents());
		}
		return contents;
	}

	@Test
	public void linkupIsAckedAnnouncedAndMeasured() throws Exception {
		assertTrue(linkupAck.getMsg().startsWith("A,127.0.0.1,25100,25101,"));
		boolean inTable = false;
		for (Peer peer : status.getPeers()) {
			inTable |= peer.getId().equals("X");
		}
		assertTrue(inTable);
		assertTrue(announced.getMsg().startsWith("X,127.0.0.1,"));
		assertTrue(announced.getMsg().endsWith("|A,X,0.0,0.0"));
		assertTrue(Double.parseDouble(firstLatency.getMsg().split(",")[3]) >= 0);
	}

	@Test
	public void messagesAreDeliveredInCausalOrderAndMissingOnesAskedFor() throws Exception {
		received.clear();
		send("USER_DATA", "X", 1, "x1");
		assertEquals(Arrays.asList("x1"), contents(1));
		send("USER_DATA", "X", 4, "x4");
		// After x1, x4 leaves 2 and 3 missing, which are requested as the range X~2-3. x6 then
		// adds 5, giving X~2-3,5. Nothing is delivered until the gaps are filled, after which all
		// five arrive in order.
		assertEquals("X~2-3", next(down, "MESSAGE_REQUEST", "X~").getMsg());
		send("USER_DATA", "X", 6, "x6");
		assertEquals("X~2-3,5", next(down, "MESSAGE_REQUEST", "X~").getMsg());
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
		send("USER_DATA", "X", 2, "x2");
		send("USER_DATA", "X", 3, "x3");
		send("USER_DATA", "X", 5, "x5");
		assertEquals(Arrays.asList("x2", "x3", "x4", "x5", "x6"), contents(5));

		// a request is answered from history
		up.put(new Message("NO_FORWARD", "X", "MESSAGE_REQUEST", "X~1").toString());
		// The reply text is the source id and a comma followed by the stored message, so
		// substring(2) skips "X,".
		String reply = next(down, "MESSAGE_REPLY", "X,").getMsg();
		assertEquals("x1", Message.createMessage(reply.substring(2)).getMsg());

		// and the messages count toward X's workload
		status.calWorkload("test");
		for (Peer peer : status.getPeers()) {
			if (peer.getId().equals("X")) {
				assertTrue(peer.getWorkloadRate() > 0);
			}
		}
	}

	@Test
	public void lostMessageIsReported() throws Exception {
		// Waits for the report on the L~2 gap left open in childLinksUp, allowing up to 150
		// seconds.
		Map<String, Set<Integer>> report = lost.poll(150, TimeUnit.SECONDS);
		assertEquals(Collections.singleton(2), report.get("L"));
	}

	@Test
	public void delayedMessagesWaitForFreeDelayAndLoopBackAtOnce() throws Exception {
		received.clear();
		// While sends are held, the loopback delivery to A's own listener still arrives and X gets
		// nothing within a second; only freeDelay releases the message down as FORWARD_DOWN.
		Delayer.getInstance().delayMsgSent();
		comms.sourceForward(new Message("FORWARD_UP", "A", "USER_DATA", "held"), true);
		Msg looped = received.poll(5, TimeUnit.SECONDS);
		assertEquals("A", looped.getSource());
		assertEquals("held", looped.getContents());
		assertNull(next(down, "USER_DATA", "held", 1000));
		Delayer.getInstance().freeDelay();
		assertEquals("FORWARD_DOWN", next(down, "USER_DATA", "held").getForwardType());
	}

	@Test
	public void resetRestartsSequenceAndOtherSessionsAreIgnored() throws Exception {
		comms.sourceForward(new Message("FORWARD_UP", "A", "USER_DATA", "before reset"), true);
		// Setting session 7 first lets resetState be seen returning it to 0. The next own message
		// then carries local sequence number 1 despite the one sent before the reset.
		SessionController.getInstance().setSessionId(7);
		comms.resetState();
		assertEquals(0, SessionController.getInstance().getSessionId());
		comms.sourceForward(new Message("FORWARD_UP", "A", "USER_DATA", "after reset"), true);
		assertEquals(1, next(down, "USER_DATA", "after reset").getLocalSeqNo());

		SessionController.getInstance().setSessionId(5);
		// other is created while the session id is 5, then the session is set back to 0. Only the
		// message from the current session may be delivered.
		Message other = new Message("FORWARD_UP", "S", "USER_DATA", "other session");
		SessionController.getInstance().setSessionId(0);
		other.setLocalSeqNo(1);
		other.setStates("S~1|");
		received.clear();
		up.put(other.toString());
		send("USER_DATA", "S", 1, "same session");
		assertEquals(Arrays.asList("same session"), contents(1));
	}

	@Test
	public void restructureOrdersByStabilityAndJoinsByLatency() throws Exception {
		int xStatus = x.getStatusPort();
		// Q and R share X's status port, so whatever A sends to their status port also lands in
		// atStatus.
		status.addPeer(Peer.createPeer("Q,127.0.0.1,1,"  + xStatus + ",0.0"), "test");
		status.addPeer(Peer.createPeer("R,127.0.0.1,1," + xStatus + ",0.0"), "test");
		// Link updates come as messages from source U: latency 5 on Q-R and 9 on X-Q.
		send("UPDATE_PEER_LINK", "U", 1, "Q,R,0.0,5.0");
		send("UPDATE_PEER_LINK", "U", 2, "X,Q,0.0,9.0");
		next(down, "UPDATE_PEER_LINK", "X,Q,"); // taken in, then forwarded down
		status.noteTimeJoined("R");
		status.timeResetExistingPeers();

		// R, the only one reconstructed just now, is the most stable; Q's lowest latency is to R
		comms.startRestructure();
		// The RESTRUCTURE text is the root followed by child|parent pairs, so tree[1] is the first
		// child listed and each odd index pairs with the next one.
		String[] tree = next(atStatus, "RESTRUCTURE", "").getMsg().split("\\|");
		Map<String, String> parents = new TreeMap<>();
		for (int i = 1; i < tree.length; i += 2) {
			parents.put(Peer.createPeer(tree[i]).getId(), Peer.createPeer(tree[i + 1]).getId());
		}
		assertEquals("A", Peer.createPeer(tree[0]).getId());
		assertEquals("R", Peer.createPeer(tree[1]).getId());
		assertEquals("{Q=R, R=A, X=A}", parents.toString());
	}

	@Test
	public void unreachableNewParentIsReportedForRestructure() throws Exception {
		Peer me = AppConfig.getInstance().getMe();
		// The plan lists A as a child of U, whose comm and status ports are 1. The test expects A
		// to report RESTRUCTURE_REQUIRED naming U.
		comms.restructure(new Message("BROADCAST", "A", "RESTRUCTURE", me + "|" + me + "|U,127.0.0.1,1,1,0.0"));
		Message required = next(atStatus, "RESTRUCTURE_REQUIRED", "U");
		comms.stopElectionTimeout();
		assertNotNull(required);
	}
}
