package app.structure;

/**
 * A link from one peer to another, with its cost and latency. Its text form is
 * sourceId,destId,cost,latency.
 */
public class PeerLink {
	private String sourceId;
	private String destId;
	private double cost;
	private double latency;

	public PeerLink(String sourceId, String destId, double cost, double latency) {
		this.sourceId = sourceId;
		this.destId = destId;
		this.cost = cost;
		this.latency = latency;
	}

	/**
	 * Reads the text of toString back.
	 */
	public static PeerLink createPeerLink(String text) {
		String[] fields = text.trim().split(",");
		return new PeerLink(fields[0], fields[1], Double.parseDouble(fields[2]),
				Double.parseDouble(fields[3]));
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getDestId() {
		return destId;
	}

	public double getLatency() {
		return latency;
	}

	@Override
	public String toString() {
		return sourceId + "," + destId + "," + cost + "," + latency;
	}
}
