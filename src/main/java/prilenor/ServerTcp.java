/*
 * TCP IServer. A listener thread accepts connections, and addClient can also connect outward. Each
 * connection becomes a ClientTcp served by two threads: one reads lines and queues them as
 * TcpPackets on the shared message queue with notify. The other, a Broadcaster, drains a
 * per-client send queue and writes the bytes to the socket. broadcast enqueues one BroadcastData
 * for every client, and asyncSend targets only the client that sent a given packet. A queued
 * message whose mergeId equals a newer one's is replaced before it is sent.
 */
package prilenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerTcp implements IServer {

	private final String d_desc;
	private ServerSocket d_serverSkt;
	private List<ClientTcp> d_clients;
	/**
	 * Same protocol as the other servers: synchronize on the deque, add, then notify.
	 */
	Deque<IPacket> d_msgQueue;

	
	public ServerTcp(int port, String desc) {
		d_desc = desc;
		
		try {
			d_serverSkt = new ServerSocket(port);
		} catch(IOException e) {
			e.printStackTrace();
			// Bind failure is rethrown unchecked, so no server object or listener thread exists
			// afterwards.
			throw new RuntimeException(e);
		}
		
		// Iterating a synchronizedList still needs an explicit lock on the list, which broadcast
		// and addClientImpl take.
		d_clients = Collections.synchronizedList(new ArrayList<ClientTcp>());
		d_msgQueue = new ArrayDeque<IPacket>();
		
		// start listening for clients
		String threadName = String.format("[%s] Client Listener", d_desc);
		new Thread(new Runnable() {
			public void run() { listenForClients(); }
		}, threadName).start();
	}
	
	public Deque<IPacket> getMessageQueue() { return d_msgQueue; }
	
	
	final void listenForClients() {
		System.out.println("TCP Server Listening on port: "+d_serverSkt.getLocalPort());
		
		// Runs for the life of the process; an accept failure is printed and the loop keeps
		// accepting.
		while(true) {
			try {
				Socket eachClient = d_serverSkt.accept();
				
				System.out.printf("Connected to: %s:%d%n",
						eachClient.getInetAddress().getHostName(),
						eachClient.getPort());
				
				// tcp client connection
				addClientImpl(eachClient);
				
			} catch(IOException e) { e.printStackTrace(); }
		}
	}
	
	public void addClient(InetSocketAddress socket) {
		try {
			Socket eachClient = new Socket(socket.getAddress(), socket.getPort());
			
			System.out.printf("Connected to: %s:%d%n",
					eachClient.getInetAddress().getHostName(),
					eachClient.getPort());
			
			// tcp client connection
			addClientImpl(eachClient);
			
		} catch(IOException e) { e.printStackTrace(); }
	}
	
	@Override
	public void broadcast(byte[] data, int offset, int len, Object mergeId) {
		
		BroadcastData bd = new BroadcastData(data, offset, len, mergeId);
		// The lock keeps the list from changing mid-iteration; only enqueuing happens here, and
		// the socket writes are done by each Broadcaster thread.
		synchronized(d_clients) {
			for(ClientTcp eachClient: d_clients) {				
				// put message on thread's send queue
				eachClient.broadcaster.broadcast(bd);
			}
		}
	}
	
	public void asyncSend(IPacket packet, byte[] data, int offset, int length, Object mergeId) {
		// The packet must be a TcpPacket produced by ServerTcp; any other IPacket type throws
		// ClassCastException.
		TcpPacket tcpPacket = (TcpPacket)packet;
		tcpPacket.d_sender.broadcaster.broadcast(new BroadcastData(data, offset, length, mergeId));
	}

	private void addClientImpl(Socket eachClient) throws IOException {
		ClientTcp client;
		
		synchronized(d_clients) {
			// The id is the list size at connect time; with two clients connected, the next one
			// gets id 2.
			int nClients = d_clients.size();
			
			client = new ClientTcp(nClients, eachClient);
			// The broadcaster thread starts before the client is listed, so the first broadcast
			// that reaches it already has a running consumer.
			client.beginBroadcast(this, String.format("[%s] out: %s", d_desc, client.name));
			
			d_clients.add(client);
		}
		
		// create a listener for the client's incoming messages
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					System.out.println("Listening to: "+client.name);
					BufferedReader inp = new BufferedReader(new InputStreamReader(eachClient.getInputStream(), StandardCharsets.UTF_8));
					// Each text line becomes one packet without its line terminator; the loop ends
					// when the peer closes and readLine returns null.
					for(String msg=inp.readLine(); msg != null; msg=inp.readLine()) {
						synchronized(d_msgQueue) {
							d_msgQueue.add(new TcpPacket(ServerTcp.this, client, msg));
							d_msgQueue.notify();
						}
					}
				} catch(SocketException e) {
					System.err.printf("[%s] %s%n", client.name, e.getMessage());
				} catch(IOException e) { e.printStackTrace(); }
				// On disconnect or read error, sending is stopped first, then the client is
				// unlisted and the socket closed.
				client.broadcaster.stop();
				removeClient(client);
				try {
					eachClient.close();
				} catch(IOException e) { e.printStackTrace(); }
			}
		}, String.format("[%s] in : %s", d_desc, client.name)).start();
	}
	
	/**
	 * May be reached from both the reader and the Broadcaster threads; removing a client that is
	 * no longer listed leaves the list unchanged.
	 */
	final void removeClient(ClientTcp client) {
		System.out.printf("[%s] %s%n", client.name, "<disconnected>");
		d_clients.remove(client);
	}
	
	
	
	/**
	 * Describes a slice of a byte array; the array is stored, not copied, so its contents must
	 * stay unchanged until the slice is written.
	 */
	static class BroadcastData {
		
		public final byte[] data;
		public final int offset;
		public final int len;
		public final Object mergeId;
		
		public BroadcastData(byte[] data, int offset, int len, Object mergeId) {
			this.data = data;
			this.offset = offset;
			this.len = len;
			this.mergeId = mergeId;
		}
	}
	
	static class Broadcaster implements Runnable {

		private final ServerTcp d_server;
		private final ClientTcp d_client;
		private final AtomicBoolean d_running;
		private final Deque<BroadcastData> d_dataQueue;
		
		public Broadcaster(ServerTcp server, ClientTcp client) {
			d_server = server;
			d_client = client;
			d_running = new AtomicBoolean(true);
			d_dataQueue = new ArrayDeque<BroadcastData>();
		}
		
		/**
		 * Keeps at most one queued entry per non-null mergeId, with the newest placed at the back;
		 * for example, queue [A m=1, B] plus C m=1 becomes [B, C].
		 */
		public void broadcast(BroadcastData bd) {
			// put the packet in the queue
			synchronized(d_dataQueue) {
				
				// replace existing
				if(bd.mergeId != null) {
					Iterator<BroadcastData> itr = d_dataQueue.iterator();
					while(itr.hasNext()) {
						BroadcastData other = itr.next();
						if(other.mergeId != null && other.mergeId.equals(bd.mergeId)) {
							itr.remove();
							break;
						}
					}
				}
				
				d_dataQueue.add(bd);
				d_dataQueue.notifyAll();
			}
		}
		
		/**
		 * The flag is set before notifyAll under the lock, so a thread blocked in wait wakes, sees
		 * false and returns.
		 */
		public void stop() {
			d_running.set(false);
			synchronized(d_dataQueue) {
				d_dataQueue.notifyAll();
			}
		}
		
		@Override
		public void run() {
			// The flag is checked between sends; anything still queued after stop is never
			// written.
			while(d_running.get()) {
				BroadcastData data = null;
				synchronized(d_dataQueue) {
					while(d_dataQueue.isEmpty()) {
						try {
							d_dataQueue.wait();
						} catch (InterruptedException e) {}
						// Waking with an empty queue after stop ends the thread; an interrupt with
						// the flag still true just waits again.
						if(!d_running.get())
							return;
					}
					data = d_dataQueue.removeFirst();
				}
				
				try {
					// The write happens outside the lock, so producers calling broadcast are not
					// blocked by a slow socket.
					OutputStream out = d_client.socket.getOutputStream();
					out.write(data.data, data.offset, data.len);
					out.flush();
				} 
				catch(IOException e) {
					// lost connection to client, remove from session
					System.err.printf("Error sending to client %s:%s. Disconnecting.%n",
							d_client.socket.getInetAddress(),
							d_client.socket.getPort());
					// A failed write unlists the client and ends this thread, dropping whatever
					// remains queued.
					d_server.removeClient(d_client);
					break;
				}
			}
		}
	}
	
	public static class ClientTcp {
		public final int id;
		public final String name;
		public final Socket socket;
		public Broadcaster broadcaster;
		
		public ClientTcp(int id, Socket s) throws IOException {
			this.id = id;
			name = String.format("%s:%d", s.getInetAddress().getHostName(), s.getPort());
			socket = s; 
			// Disabling Nagle's algorithm sends small messages immediately instead of batching
			// them.
			socket.setTcpNoDelay(true);
		}
		
		/**
		 * broadcaster stays null until this is called, so broadcast and asyncSend depend on it
		 * having run first.
		 */
		public Thread beginBroadcast(ServerTcp server, String name) {
			broadcaster = new Broadcaster(server, this);
			Thread th = new Thread(broadcaster, name);
			th.start();
			return th;
		}
	}

	/**
	 * Ties a received line to the ClientTcp it came from, which asyncSend uses to reply to that
	 * client alone.
	 */
	public static class TcpPacket implements IPacket {
		ClientTcp d_sender;
		private String d_msg;
		public TcpPacket(ServerTcp server, ClientTcp sender, String msg) {
			d_sender = sender;
			d_msg = msg;
		}
		public String getMsg() 		{ return d_msg; }
		public ClientTcp getSender() 	{ return d_sender; }
		public int getClientId()		{ return d_sender.id; }
	}

}
