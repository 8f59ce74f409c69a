/*
 * Describes one overlay member and converts it to and from the comma-separated text that peers
 * exchange. createPeer parses what toString writes, building a fresh address list. It returns null
 * on a wrong field count, a bad number or an unresolvable address.
 */
package app.structure;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A member of the overlay. Its text form is id,ip;ip...,commPort,statusPort,workloadRate; the
 * address to use is not part of it.
 */
public class Peer {
	private String id;
	private List<InetAddress> availableIP;
	private InetAddress addressToUse;
	private int commPort;
	private int statusPort;
	private double workloadRate = 0;

	public Peer(String id, List<InetAddress> availableIP, int commPort, int statusPort) {
		this.id = id;
		// The list is kept as given, not copied. From AppConfig it is an immutable singleton list.
		this.availableIP = availableIP;
		this.commPort = commPort;
		this.statusPort = statusPort;
	}

	/**
	 * Reads the text of toString back.
	 *
	 * @return the Peer, or null when the text is not a peer
	 */
	public static Peer createPeer(String text) {
		// split drops trailing empty strings, so text ending in a comma yields only 4 fields and
		// is rejected.
		String[] fields = text.trim().split(",");
		if (fields.length != 5) {
			return null;
		}

		try {
			List<InetAddress> addresses = new ArrayList<InetAddress>();
			for (String ip : fields[1].split(";")) {
				// One unresolvable entry rejects the whole peer.
				addresses.add(InetAddress.getByName(ip));
			}
			Peer peer = new Peer(fields[0], addresses, Integer.parseInt(fields[2]),
					Integer.parseInt(fields[3]));
			peer.setWorkloadRate(Double.parseDouble(fields[4]));
			return peer;
		} catch (NumberFormatException e) {
			return null;
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public String getId() {
		return id;
	}

	public List<InetAddress> getAvailableIP() {
		return availableIP;
	}

	public InetAddress getAddressToUse() {
		return addressToUse;
	}

	public void setAddressToUse(InetAddress addressToUse) {
		this.addressToUse = addressToUse;
	}

	public int getCommPort() {
		return commPort;
	}

	public int getStatusPort() {
		return statusPort;
	}

	public double getWorkloadRate() {
		return workloadRate;
	}

	public void setWorkloadRate(double workloadRate) {
		this.workloadRate = workloadRate;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(id);
		buffer.append(",");
		for (int i = 0; i < availableIP.size(); i++) {
			if (i > 0) {
				buffer.append(";");
			}
			// getHostAddress writes the literal address, so a host name read by createPeer comes
			// back in resolved form.
			buffer.append(availableIP.get(i).getHostAddress());
		}
		// Double's text form, e.g. 0.0, is what parseDouble in createPeer reads back.
		buffer.append("," + commPort + "," + statusPort + "," + workloadRate);
		return buffer.toString();
	}
}
