package stubs.transfer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in support: the messages a stand-in peer (PhonePeer, ComputerPeer) has received from the
 * phone, read back by type.
 */
public class MessageLog {

	protected final List<JSONObject> messages = new ArrayList<JSONObject>();

	/** The messages of this type received so far. */
	public List<JSONObject> received(int type) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		synchronized (messages) {
			for (JSONObject m : messages) {
				if (m.optInt("type") == type) {
					list.add(m);
				}
			}
		}
		return list;
	}

	/** Waits up to timeoutMs for count messages of this type. */
	public List<JSONObject> await(int type, int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (received(type).size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return received(type);
	}
}
