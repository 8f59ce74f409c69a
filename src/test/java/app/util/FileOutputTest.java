/*
 * Writes one unique line through FileOutput. The last line of logs/file_output_test.log, relative
 * to the working directory, must be that line after a bracketed date and millisecond timestamp.
 */
package app.util;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class FileOutputTest {
	@Test
	public void linesAreTimestampedInLogsFile() throws Exception {
		String line = "written at " + System.nanoTime();
		FileOutput.getInstance().logToFile("file_output_test.log", line);
		List<String> lines = Files.readAllLines(Paths.get("logs", "file_output_test.log"));
		String last = lines.get(lines.size() - 1);
		assertTrue(last, last.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3}\\] - " + line));
	}
}
