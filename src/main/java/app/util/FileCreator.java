package app.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileCreator {
	static final String DEFAULT_DIRECTORY = "logs";
	private String filename;
	private SimpleDateFormat format;
	private String directoryUsed;
	
	/**
	 * Constructor.
	 * 
	 * @param filename	Filename to use
	 * @param directoryUsed	Name of the directory of the file
	 * @see {@link #setDirectoryUsed(String)}
	 */
	public FileCreator(String filename, String directoryUsed) {
		this.filename = filename;
		this.directoryUsed = directoryUsed;
		this.format = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss,SSS]");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param filename	Filename to use
	 */
	public FileCreator(String filename) {
		this(filename, DEFAULT_DIRECTORY);
	}

	/**
	 * Sets the directory to use when storing the log file within. If does not
	 * exist, then will make a directory with name give. By default it is
	 * {@value #DEFAULT_DIRECTORY}.
	 * 
	 * @param directoryUsed Directory path to store log file
	 */
	public void setDirectoryUsed(String directoryUsed) {
		this.directoryUsed = directoryUsed;
	}
	
	/**
	 * Prints to a file passed into {@code this}.
	 * 
	 * @param contents The contents to output to file.
	 */
	public synchronized void logToFile(String contents) {
		// Holding the lock for the whole write keeps lines from concurrent callers whole and
		// serializes use of the shared SimpleDateFormat, which is not thread-safe.
		try {
			File directory = new File(directoryUsed);
			if (!directory.exists()) {
				directory.mkdir();
			} else if (!directory.isDirectory()) {
				directory.mkdir();
			}
			// The true flag appends, so each call adds one line; the file is opened and closed per
			// call, so nothing is held between calls.
			FileWriter out = new FileWriter(directory.getPath() + File.separator + this.filename, true);
			out.write(getDate() + " - " + contents + "\n");
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String getDate() {
		return format.format(new Date());
	}
}
