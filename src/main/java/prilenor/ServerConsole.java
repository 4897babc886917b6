/*
 * Gives standard input and output the IServer interface. A background thread reads lines from
 * System.in and queues each one as a packet with client id 0, the same path exec uses. Outgoing
 * data from broadcast or asyncSend is printed to stdout as UTF-8. Consumers must take packets from
 * getMessageQueue while synchronized on it, and are woken by notify.
 */
package prilenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Simulate a server interface, but input from command line
 */
public class ServerConsole implements IServer, Runnable {

	private Deque<IPacket> d_msgQueue;
	
	public ServerConsole() {
		
		// ArrayDeque is not thread-safe, so every access must synchronize on the queue itself.
		d_msgQueue = new ArrayDeque<IPacket>();
		
		// begin command line listener
		new Thread(this).start();
	}
	
	/**
	 * Execute the specified command
	 * @param msg
	 */
	public void exec(final String msg) {
		IPacket packet = new IPacket() {
			public String getMsg() { return msg; }
			public int getClientId() { return 0; }
		};
		
		synchronized(d_msgQueue) {
			d_msgQueue.add(packet);
			// notify wakes one thread waiting on the queue's monitor.
			d_msgQueue.notify();
		}
	}
	
	public void run() {
		
		// for command line data
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

		String sinp	= null;
		
		try {
			sinp = reader.readLine();
		} catch(IOException e) {e.printStackTrace();}

		// readLine returns null at end of input, which ends the reader thread.
		while (sinp != null) {
			
			exec(sinp);

			// get another command
			try {
				sinp = reader.readLine();
			} catch (IOException e) {e.printStackTrace();}
		}
	}

	@Override
	public Deque<IPacket> getMessageQueue() { return d_msgQueue; }

	@Override
	public void addClient(InetSocketAddress socket) {}

	@Override
	public void broadcast(byte[] data, int offset, int len, Object mergeId) {
		System.out.println(new String(data, offset, len, StandardCharsets.UTF_8));
	}

	@Override
	public void asyncSend(IPacket packet, byte[] data, int offset, int len,
			Object mergeId) {
		// There is only one destination, so a targeted send is the same as a broadcast.
		broadcast(data, offset, len, mergeId);
	}

	
	
	
}
