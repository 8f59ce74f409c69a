package app;

import static org.junit.Assert.fail;

import app.comms.SendChannel;
import app.structure.Message;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.logging.LogFactory;

/** What the tests share: the framing, the status requests and the program's own processes. */
public class Wire {
	public static String readFrame(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] bytes = new byte[data.readInt()];
		data.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Asks PEER_INFO or STAB_MAP_INFO of the status port at this machine. */
	public static String ask(int statusPort, String msgType) throws IOException {
		try (Socket sock = new Socket(InetAddress.getLoopbackAddress(), statusPort)) {
			SendChannel.write(sock.getOutputStream(), new Message("NO_FORWARD", "T", msgType, "").toString());
			return readFrame(sock.getInputStream());
		}
	}

	/** A java process in dir with the project's classes and commons-logging on its class path. */
	public static ProcessBuilder java(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp",
				location(SendChannel.class) + File.pathSeparator + location(LogFactory.class)));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir);
	}

	private static String location(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (IOException e) {
				// not up yet
			}
			Thread.sleep(200);
		}
		fail("timed out waiting for " + what);
	}
}
