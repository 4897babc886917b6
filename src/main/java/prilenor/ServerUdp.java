/*
 * Receive-only UDP IServer. A listener thread takes datagrams on the port, gives each new sender
 * address the next sequential client id, and queues the decoded text as a UdpPacket on the shared
 * queue with notify. broadcast and asyncSend do nothing, so no data is ever sent through this
 * class.
 */
package prilenor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class ServerUdp implements IServer {
	
	private DatagramSocket d_socket;
	private Deque<IPacket> d_msgQueue;
	int d_port;
	
	private int d_nextClientId;
	/**
	 * Maps each sender address to its client id; entries are never removed.
	 */
	private Map<InetSocketAddress, Integer> d_clientMap;
	
	public ServerUdp(int port) {
		d_port = port;

		d_msgQueue = new ArrayDeque<IPacket>();
		d_clientMap = new HashMap<InetSocketAddress, Integer>();
		d_nextClientId = 0;
		
		try {
			// Any failure to open the port becomes an IllegalStateException naming the port.
			d_socket = new DatagramSocket(d_port);
		} catch(Throwable th) { throw new IllegalStateException("Could not open UDP port " + d_port, th); }
		
		// create a thread for handling udp commands
		new Thread(new Runnable() { public void run() { listen(d_port); }} ).start();
	}
	
	final void listen(int port) {
		
		System.out.println("Listening on port: "+port);
		
		while(true) {
			// A fresh buffer for each datagram, because the queued UdpPacket keeps its
			// DatagramPacket; a datagram longer than 512 bytes is cut to 512.
			byte[] in = new byte[512];
			DatagramPacket rcv = new DatagramPacket(in, in.length);
			try {
				d_socket.receive(rcv);
				
				InetSocketAddress socket = (InetSocketAddress)rcv.getSocketAddress();
				// The first datagram from an address assigns the next id: A gives 0, B gives 1,
				// and A again gives 0.
				if(!d_clientMap.containsKey(socket))
					d_clientMap.put(socket, d_nextClientId++);
				int id = d_clientMap.get(socket);
				
				// register the packet and notify any listeners
				synchronized(d_msgQueue) {
					d_msgQueue.add(new UdpPacket(this, id, rcv));
					d_msgQueue.notify();
				}
				
			} catch(IOException e) { e.printStackTrace(); }
		}
	}
	
	@Override
	public Deque<IPacket> getMessageQueue() { return d_msgQueue; }

	@Override
	public void addClient(InetSocketAddress socket) {
		// Registers an address before it sends anything, using the same id sequence as listen.
		if(!d_clientMap.containsKey(socket))
			d_clientMap.put(socket, d_nextClientId++);
	}

	@Override
	public void broadcast(byte[] data, int offset, int len, Object mergeId) {}
	@Override
	public void asyncSend(IPacket packet, byte[] data, int offset, int len, Object mergeId) {}

	public static class UdpPacket implements IPacket{

		private String d_msg;
		private DatagramPacket d_packet;
		private int d_clientId;
		
		public UdpPacket(ServerUdp server, int clientId, DatagramPacket packet) {
			d_packet = packet;
			// Decodes only the received length, not the whole 512-byte buffer.
			d_msg = new String(d_packet.getData(), 0, d_packet.getLength(), StandardCharsets.UTF_8);
			d_clientId = clientId;
		}
		
		public String getMsg() { return d_msg; }

		/**
		 * The address of the datagram's sender.
		 */
		public SocketAddress getSocket() { return d_packet.getSocketAddress(); }

		@Override
		public int getClientId() { return d_clientId; }
	}
}
