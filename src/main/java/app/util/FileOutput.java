package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes log lines to files in the logs directory, keeping one FileCreator per file name.
 */
public class FileOutput {
	private static FileOutput output;
	private Map<String, FileCreator> creators = new HashMap<String, FileCreator>();

	private FileOutput(){}

	public static synchronized FileOutput getInstance() {
		if (output == null) {
			output = new FileOutput();
		}

		return output;
	}

	public void logToFile(String filename, String contents) {
		FileCreator creator;
		synchronized (creators) {
			creator = creators.get(filename);
			if (creator == null) {
				creator = new FileCreator(filename);
				creators.put(filename, creator);
			}
		}
		creator.logToFile(contents);
	}
}
