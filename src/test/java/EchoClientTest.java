/*
 * Tests EchoClient end to end. Each test copies trial.xml into a temporary directory and writes
 * the file to serve there. It starts the server process from stubs/ to send that file three times
 * on port 1111, then runs EchoClient against the loopback address and inspects what it printed. A
 * copy of trial.xml must match throughout, while a different file must be reported and written to
 * the client's no-match log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Wire;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EchoClient against the stand-in server of stubs/, both as processes, in a directory holding trial.xml. */
public class EchoClientTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Serves the file three times, runs EchoClient to its end and returns what it printed. */
	private String echo(String served) throws Exception {
		File dir = folder.getRoot();
		Files.copy(Paths.get("trial.xml"), dir.toPath().resolve("trial.xml"));
		Files.write(dir.toPath().resolve("served.xml"), served.getBytes());
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				new File("stubs/EchoStubServer.java").getAbsolutePath(), "served.xml", "3")
				.directory(dir).redirectErrorStream(true).start();
		// Reading the first line blocks until the server has bound its port, so the client is
		// never started before something listens.
		assertEquals("listening on port 1111",
				new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());

		Process client = Wire.java(dir, "-Decho.host=127.0.0.1", "EchoClient").redirectErrorStream(true).start();
		// readAllBytes returns only when the client closes its output, so all printed lines are
		// captured before the processes are awaited.
		String printed = new String(client.getInputStream().readAllBytes());
		client.waitFor();
		server.waitFor();
		return printed;
	}

	@Test
	public void framesLikeTrialXmlMatch() throws Exception {
		String printed = echo(new String(Files.readAllBytes(Paths.get("trial.xml"))));
		assertFalse(printed, printed.contains("does not match"));
		assertTrue(printed, printed.contains("EOF while reading first 4 bytes")); // read all three
	}

	@Test
	public void anotherFileDoesNotMatchAndIsLogged() throws Exception {
		String printed = echo("<other/>\n");
		assertTrue(printed, printed.startsWith("does not match"));
		// The log sits under the temporary directory because the client process runs there.
		String logged = new String(Files.readAllBytes(folder.getRoot().toPath().resolve("logs/A_no_match.txt")));
		assertTrue(logged, logged.contains("<other/>"));
	}
}
