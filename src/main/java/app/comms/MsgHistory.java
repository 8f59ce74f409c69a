package app.comms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The accepted messages of one source, keeping only the newest MAX_ENTRIES.
 */
public class MsgHistory<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	static final int MAX_ENTRIES = 1000;

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > MAX_ENTRIES;
	}
}
