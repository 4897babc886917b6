/*
 * Starts a ServerTcp on a free loopback port and talks to it with plain sockets. A newline-ended
 * line from a client shows up as a packet in the server's message queue. Api.invoke on such a
 * packet writes its binary error reply back to that client. Shutting the client's output makes the
 * server close the connection. The server and its queue are shared by all tests in the class.
 */
package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Deque;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;

/** A client on the loopback address talks to ServerTcp as prilenor.Run starts it. */
class ServerTcpTest {
    private static ServerTcp server;
    private static int port;

    @BeforeAll
    static void setUp() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        server = new ServerTcp(port, "TCP Server - sync");
    }

    /** Takes the next packet off the queue the way CommThread does, waiting at most 10 s. */
    private static IPacket take() throws InterruptedException {
        Deque<IPacket> queue = server.getMessageQueue();
        long end = System.currentTimeMillis() + 10000;
        // Waits on the queue's monitor and rechecks after every wake-up, so a spurious wake or a
        // missed notify costs at most the rest of the 10 s. Returns null when nothing came.
        synchronized (queue) {
            while (queue.isEmpty() && System.currentTimeMillis() < end) {
                // The wait is at least 1 ms because wait(0) would wait with no time limit.
                queue.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return queue.pollFirst();
        }
    }

    private static Socket connect() throws IOException {
        Socket client = new Socket(InetAddress.getLoopbackAddress(), port);
        // Blocking reads fail after 10 s instead of hanging the test.
        client.setSoTimeout(10000);
        return client;
    }

    @Test
    void clientLineArrivesInQueue() throws Exception {
        try (Socket client = connect()) {
            OutputStream out = client.getOutputStream();
            out.write("status -id 3\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            IPacket packet = take();
            assertNotNull(packet, "no packet queued");
            // The packet holds the line without its newline.
            assertEquals("status -id 3", packet.getMsg());
        }
    }

    @Test
    void operationErrorStillAnswersTheSender() throws Exception {
        Api api = new Api(new Config(), new TeciProps(), server);
        try (Socket client = connect()) {
            OutputStream out = client.getOutputStream();
            out.write("get_time\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            IPacket packet = take();
            assertNotNull(packet, "no packet queued");
            Pair<Integer, String> res = api.invoke(server, packet);
            // get_time with no problem loaded is refused with -1, and the reply still carries a
            // sim time: readDouble reads eight bytes and must give 0.0.
            assertEquals(-1, res.v1.intValue());
            assertEquals("No problem loaded.", res.v2);
            // the error response (sim time 0) still goes back to the client
            assertEquals(0.0, new DataInputStream(client.getInputStream()).readDouble());
        }
    }

    @Test
    void activeAgentsErrorAnswersWithEmptyCounts() throws Exception {
        Api api = new Api(new Config(), new TeciProps(), server);
        try (Socket client = connect()) {
            // No flush is needed because a socket's output stream sends each write as it comes.
            client.getOutputStream().write("get_active_agents\n".getBytes(StandardCharsets.UTF_8));
            IPacket packet = take();
            assertNotNull(packet, "no packet queued");
            assertEquals("No problem loaded.", api.invoke(server, packet).v2);
            // tracked objects, agents and relations: each count is 0
            DataInputStream in = new DataInputStream(client.getInputStream());
            for (int i = 0; i < 3; ++i)
                assertEquals(0, in.readInt());
        }
    }

    @Test
    void serverClosesSocketWhenClientEnds() throws Exception {
        try (Socket client = connect()) {
            client.shutdownOutput();
            // -1 means end of stream: the server closed its side after seeing the client's end,
            // before the 10 s read timeout.
            assertEquals(-1, client.getInputStream().read());
        }
    }
}
