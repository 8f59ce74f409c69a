/*
 * Loads this peer's identity once from app.properties in the working directory and serves it as a
 * Peer. The first getInstance call does the load and turns a read failure into an
 * IllegalStateException.
 */
package app.config;

import app.structure.Peer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Properties;

/**
 * This peer's settings, read from app.properties in the working directory:
 * id, ip, commPort and statusPort.
 */
public class AppConfig {
	static final String FILENAME = "app.properties";

	private static AppConfig config;
	private Peer me;

	private AppConfig() {
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(FILENAME);
			props.load(in);
			in.close();

			InetAddress address = InetAddress.getByName(props.getProperty("ip"));
			// The single configured address serves both as the available list and as the address
			// to use.
			me = new Peer(props.getProperty("id"), Collections.singletonList(address),
					Integer.parseInt(props.getProperty("commPort")),
					Integer.parseInt(props.getProperty("statusPort")));
			me.setAddressToUse(address);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + FILENAME, e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls load the file only once.
	 */
	public static synchronized AppConfig getInstance() {
		if (config == null) {
			config = new AppConfig();
		}

		return config;
	}

	public Peer getMe() {
		return me;
	}

	public String getId() {
		return me.getId();
	}

	public int getCommPort() {
		return me.getCommPort();
	}
}
