/*
 * Reads a reference text from ./trial.xml, connects to port 1111 on the host named by the
 * echo.host system property (or the default address), and checks every message the server sends
 * against that text. Each frame is a 4-byte big-endian length followed by that many body bytes,
 * which are read in chunks no larger than the socket's receive buffer. The loop runs until the
 * stream ends or a frame fails to match; on a mismatch it prints, logs the received text to
 * A_no_match.txt and exits the JVM.
 */
import app.util.FileOutput;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class EchoClient {
	
	/**
	 * Returns the whole file with the platform line separator appended after every line, including
	 * the last, so a received message must end with that separator to match; returns null on any
	 * read error.
	 */
	private static String getTextContents(String filename) {
		File f = new File(filename);
		StringBuffer buffer = new StringBuffer();
		try (BufferedReader in = new BufferedReader(new FileReader(f))) {
			String line = "";
			String lineSep = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				buffer.append(line).append(lineSep);
			} 
		} catch (IOException e) {
			e.printStackTrace();
			return null; // no reference to match against
		}
		return buffer.toString();
	}
	
	public static void main(String [] args) {
		String match = getTextContents("./trial.xml");
		// Without a reference there is nothing to compare against, so the client stops before
		// connecting.
		if (match == null) {
			return;
		}
		try {
			Socket client = new Socket(System.getProperty("echo.host", "203.0.113.10"), 1111);
			BufferedInputStream in = new BufferedInputStream(client.getInputStream());
			
			int bufferLimit = client.getReceiveBufferSize();
			while (true) {
				// 4-byte length header followed by the message body
				ByteBuffer byteFileSize = ByteBuffer.allocate(4);
				for (int bytecount = 0; bytecount < 4; bytecount++) {
					int byteRead = in.read(); 
					if (byteRead == -1) {
						throw new RuntimeException("header malformed: EOF while reading first 4 bytes");
					}
					byteFileSize.put((byte) byteRead);
				}
				// ByteBuffer defaults to big-endian order, so header bytes 00 00 01 00 decode to
				// 256.
				byteFileSize.rewind();
				int expectedMsgSize = byteFileSize.getInt();
				if (expectedMsgSize < 0) {
					throw new RuntimeException("header malformed: negative message size " + expectedMsgSize);
				}
				// The initial capacity is capped at the receive buffer size so a large header
				// value does not preallocate that many bytes; the stream grows as data arrives.
				ByteArrayOutputStream msg = new ByteArrayOutputStream(Math.min(expectedMsgSize, bufferLimit));
				int remaining = expectedMsgSize;
								
				while (remaining > 0) {
					int chunkSize = remaining > bufferLimit ? bufferLimit : remaining;
					byte [] chunkBuffer = new byte[chunkSize];
					// read may return fewer bytes than requested, so only bytesRead is kept and
					// subtracted: for 10000 expected with an 8192 limit, a first read of 5000
					// leaves 5000, and the next chunk asks for 5000.
					int bytesRead = in.read(chunkBuffer);
					if (bytesRead == -1) {
						throw new RuntimeException("body malformed: EOF while reading data; expecting " + remaining + " bytes more");
					}
					
					byte [] trimmedChunk = Arrays.copyOf(chunkBuffer, bytesRead);
					msg.write(trimmedChunk, 0, trimmedChunk.length);
					remaining -= bytesRead;
				}
				
				// Decodes with the platform default charset and compares exactly, so any
				// difference in line endings fails the match.
				String dataRcved = new String(msg.toByteArray());
				if (!dataRcved.equals(match)) { 
					System.out.println("does not match");
					FileOutput.getInstance().logToFile("A_no_match.txt", dataRcved + "\n");
					System.exit(0);
					
				}
			}
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
}
