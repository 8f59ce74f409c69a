/*
 * Starts real ExamplePeer processes that form the tree A, B, C, each with its own app.properties
 * and ports. It checks that lines typed at any peer are printed by every peer, and that the tree
 * re-forms after a peer is killed. A reader thread per peer collects its printed lines. Progress
 * is judged by polling the status port through Wire.ask and by reading each peer's structure log,
 * and stopPeers kills every started process after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Wire;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs peers A (root), B (child of A) and C (child of B) as separate ExamplePeer processes, each in
 * its own directory, and types lines at them.
 */
public class ExamplePeerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every Peer constructor appends here, so startTree returns the peers in start order A, B, C
	 * and stopPeers reaches each of them.
	 */
	private List<Peer> running = new ArrayList<>();

	/** A running ExamplePeer: its directory, its input and the lines it has printed. */
	class Peer {
		final String id, text;
		final int statusPort;
		final File dir;
		final Process process;
		final PrintWriter in;
		final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

		Peer(String id, int commPort, String... args) throws Exception {
			this.id = id;
			// The status port is always one above the comm port; from 25110, A gets 25110/25111, B
			// 25112/25113 and C 25114/25115.
			this.statusPort = commPort + 1;
			// The same comma form is passed as -parent and -child arguments: id, ip, comm port,
			// status port, then 0.
			this.text = id + ",127.0.0.1," + commPort + "," + statusPort + ",0";
			dir = folder.newFolder(id);
			Files.write(new File(dir, "app.properties").toPath(), ("id=" + id + "\nip=127.0.0.1\ncommPort="
					+ commPort + "\nstatusPort=" + statusPort + "\n").getBytes());
			List<String> command = new ArrayList<>(Collections.singletonList("ExamplePeer"));
			Collections.addAll(command, args);
			process = Wire.java(dir, command.toArray(new String[0]))
					.redirectError(new File(dir, "err.txt")).start();
			in = new PrintWriter(process.getOutputStream(), true);
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Draining stdout continuously keeps the process from stalling on a full pipe and
			// records each line for typeAndAwait to poll.
			new Thread(() -> out.lines().forEach(printed::add)).start();
			running.add(this);
		}

		/**
		 * The first |-separated field of PEER_INFO is read as the root's peer text; its id is the
		 * part before the first comma, and an empty field yields "".
		 */
		String root() throws Exception {
			String root = Wire.ask(statusPort, "PEER_INFO").split("\\|")[0];
			return root.isEmpty() ? "" : root.substring(0, root.indexOf(','));
		}

		/**
		 * Returns "" while the log does not exist yet, so await conditions can simply test
		 * contains.
		 */
		String log(String name) throws Exception {
			File file = new File(dir, "logs/" + name);
			return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
		}
	}

	@After
	public void stopPeers() {
		for (Peer peer : running) {
			peer.process.destroyForcibly();
		}
	}

	private List<Peer> startTree(int port) throws Exception {
		// A starts knowing B as child, B knows A as parent and C as child, and C knows B as
		// parent; each peer starts only after the previous one reports A as its root.
		Peer a = new Peer("A", port, "-child", "B,127.0.0.1," + (port + 2) + "," + (port + 3) + ",0");
		Wire.await("A up", 20, () -> a.root().equals("A"));
		Peer b = new Peer("B", port + 2, "-parent", a.text, "-child", "C,127.0.0.1," + (port + 4) + "," + (port + 5) + ",0");
		Wire.await("B joined", 30, () -> b.root().equals("A"));
		Peer c = new Peer("C", port + 4, "-parent", b.text);
		Wire.await("C joined", 30, () -> c.root().equals("A"));
		return running;
	}

	/**
	 * Each typing peer sends one nanoTime-tagged line, and every printing peer must show it as
	 * "id: line". Afterwards each printer must hold exactly one such line per typing peer, which
	 * catches duplicates, and its list is cleared for the next round.
	 */
	private void typeAndAwait(List<Peer> typing, List<Peer> printing) throws Exception {
		for (Peer from : typing) {
			String line = "line from " + from.id + " " + System.nanoTime();
			from.in.println(line);
			for (Peer to : printing) {
				Wire.await(to.id + " printing '" + line + "'", 30, () -> to.printed.contains(from.id + ": " + line));
			}
		}
		for (Peer to : printing) {
			assertEquals(new ArrayList<>(to.printed).toString(), typing.size(),
					new ArrayList<>(to.printed).stream().filter(l -> l.contains(": line from ")).count());
			to.printed.clear();
		}
	}

	@Test
	public void linesReachAllAndTheTreeHealsWhenAMiddlePeerLeaves() throws Exception {
		List<Peer> peers = startTree(25110);
		Peer a = peers.get(0), b = peers.get(1), c = peers.get(2);
		String[] atA = Wire.ask(a.statusPort, "PEER_INFO").split("\\|");
		assertEquals(4, atA.length); // the root, then A, B and C: C came through B's broadcast
		String stabAtC = Wire.ask(c.statusPort, "STAB_MAP_INFO");
		assertTrue(stabAtC, stabAtC.contains("B~") && stabAtC.contains("C~"));

		typeAndAwait(peers, peers);

		b.process.destroyForcibly();
		// This log line shows C has reattached directly to A after B was killed.
		Wire.await("C joined A", 60, () -> c.log("structure.log").contains("Parent added ID: A"));
		assertTrue(Wire.ask(a.statusPort, "STAB_MAP_INFO").contains("B~0.0,")); // B's session ended
		// Three fields remain: the root entry, then A and C.
		assertEquals(3, Wire.ask(a.statusPort, "PEER_INFO").split("\\|").length);
		List<Peer> left = List.of(a, c);
		typeAndAwait(left, left);
	}

	@Test
	public void afterTheRootLeavesOneRootIsElectedAndTheLastPeerIsAlone() throws Exception {
		List<Peer> peers = startTree(25120);
		Peer b = peers.get(1), c = peers.get(2);
		peers.get(0).process.destroyForcibly();
		// Both survivors must name the same root, and it must be B or C.
		Wire.await("a new root", 90, () -> b.root().matches("[BC]") && b.root().equals(c.root()));
		Thread.sleep(12000); // a second winner's restructure would have come by now
		String root = b.root();
		assertEquals(root, c.root());
		Peer winner = root.equals("B") ? b : c, loser = root.equals("B") ? c : b;
		Wire.await(loser.id + " under " + root, 30,
				() -> loser.log("structure.log").contains("Parent added ID: " + root));
		List<Peer> left = List.of(b, c);
		typeAndAwait(left, left);

		winner.process.destroyForcibly();
		// With no other peer left, the remaining one becomes its own root.
		Wire.await(loser.id + " alone as root", 30, () -> loser.root().equals(loser.id));
		typeAndAwait(List.of(loser), List.of(loser));
	}
}
