/*
 * Links a packet producer to its consumer through the deque from getMessageQueue, and lets the
 * consumer answer one sender or every registered client.
 */
package prilenor;

import java.net.InetSocketAddress;
import java.util.Deque;

/**
 * A source of command packets (TCP, UDP or the console) that can send replies and broadcasts.
 * Producers add packets to the message queue and notify on it; CommThread takes them off.
 */
public interface IServer {
	/**
	 * Notifying on the deque requires holding its monitor, so both sides lock the deque itself
	 * while using it.
	 */
	public Deque<IPacket> getMessageQueue();

	public void addClient(InetSocketAddress socket);

	/** Send data to every client; data with the same non-null mergeId may replace queued data. */
	public void broadcast(byte[] data, int offset, int len, Object mergeId);

	/** Send data to the client that sent packet. */
	public void asyncSend(IPacket packet, byte[] data, int offset, int len, Object mergeId);
}
