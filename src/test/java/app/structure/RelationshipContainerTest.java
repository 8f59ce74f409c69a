/*
 * Uses loopback receive channels and a SendChannel to a local ServerSocket. A peer added as parent
 * and then as child must count only as a child. Adding it again as parent must return true, drop
 * it from the children and leave no child count, after which removeParent leaves no parent.
 */
package app.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.comms.RcvLoopback;
import app.comms.SendChannel;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class RelationshipContainerTest {
	@Test
	public void aPeerChangingRoleIsCountedInItsNewRoleOnly() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			SendChannel send = new SendChannel(InetAddress.getLoopbackAddress(), server.getLocalPort());
			Peer p = Peer.createPeer("P,127.0.0.1,1,1,0.0");
			RelationshipContainer container = new RelationshipContainer();

			container.addParent(p, new RcvLoopback(), send);
			container.addChildren(p, new RcvLoopback(), send);
			assertFalse(container.hasParent());
			assertTrue(container.isChild("P"));

			assertTrue(container.addParent(p, new RcvLoopback(), send));
			assertFalse(container.isChild("P"));
			assertEquals(0, container.getNoChildren());
			container.removeParent();
			assertFalse(container.hasParent());
		}
	}
}
