/*
 * Keeps one outbound TCP socket to a peer and writes length-prefixed UTF-8 frames on it.
 * StatusManager also calls the static write on sockets it opens itself.
 */
package app.comms;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The sending end of a link: each put writes one message, framed as RcvChannel reads it.
 */
public class SendChannel {
	private Log log = LogFactory.getLog(SendChannel.class);

	private Socket sock;

	public SendChannel(InetAddress address, int port) throws IOException {
		this.sock = new Socket(address, port);
	}

	/**
	 * Writes a 4-byte big-endian length, then the UTF-8 text.
	 */
	public static void write(OutputStream out, String data) throws IOException {
		byte[] bytes = data.getBytes(Charset.forName("UTF-8"));
		DataOutputStream dataOut = new DataOutputStream(out);
		// The prefix counts bytes, not chars: "é" alone gives a length of 2. The reader takes the
		// int and then exactly that many bytes.
		dataOut.writeInt(bytes.length);
		dataOut.write(bytes);
		dataOut.flush();
	}

	/**
	 * Synchronized so that frames from concurrent callers don't interleave on the stream. A failed
	 * write is only logged.
	 */
	public synchronized void put(String data) {
		try {
			write(this.sock.getOutputStream(), data);
		} catch (IOException ioe) {
			log.error(this.toString() + ": IOException", ioe);
		}
	}

	public int getMyPort() {
		return this.sock.getLocalPort();
	}

	public void shutdownNow() {
		try {
			this.sock.close();
		} catch (IOException ioe) {
			log.error("IOException", ioe);
		}
	}

	@Override
	public String toString() {
		return this.sock.getInetAddress().getHostAddress() + ":" + this.sock.getPort();
	}
}
