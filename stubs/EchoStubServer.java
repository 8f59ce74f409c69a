/*
 * Stand-in for the server that EchoClient reads from, which can't be had here. It listens on
 * port 1111, sends the given file to the first client that connects, framed as RcvChannel and
 * EchoClient read it (a 4-byte big-endian length, then the bytes), the given number of times,
 * then closes.
 *
 * Usage: java stubs/EchoStubServer.java FILE TIMES
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class EchoStubServer {
	public static void main(String[] args) throws IOException {
		byte[] data = Files.readAllBytes(Paths.get(args[0]));
		int times = Integer.parseInt(args[1]);

		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(1111));
		System.out.println("listening on port 1111");

		Socket client = server.accept();
		DataOutputStream out = new DataOutputStream(client.getOutputStream());
		for (int i = 0; i < times; i++) {
			out.writeInt(data.length);
			out.write(data);
		}
		out.flush();
		client.close();
		server.close();
	}
}
