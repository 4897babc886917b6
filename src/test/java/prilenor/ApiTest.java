package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;

/** The command handling as prilenor.Run sets it up, fed console-style packets. */
class ApiTest {
    private static ServerTcp server;
    private static Api api;

    @BeforeAll
    static void setUp() throws IOException {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        server = new ServerTcp(port, "TCP Server - async");
        api = new Api(new Config(), new TeciProps(), server);
    }

    /** A packet as ServerConsole.exec builds it. */
    private static Pair<Integer, String> exec(String msg) {
        return api.invoke(server, new IPacket() {
            public String getMsg() { return msg; }
            public int getClientId() { return 0; }
        });
    }

    @Test
    void statusWithoutProblemIsRefused() {
        Pair<Integer, String> res = exec("status");
        assertEquals(-1, res.v1.intValue());
        assertEquals("No problem loaded - Api.status().", res.v2);
    }

    @Test
    void unknownCommandAndBlankLine() {
        Pair<Integer, String> res = exec("jump 1 2");
        assertEquals(-1, res.v1.intValue());
        assertEquals("Unknown Command: jump", res.v2);

        res = exec("");
        assertEquals(0, res.v1.intValue());
        assertEquals("", res.v2);
    }

    @Test
    void loadOfMissingFileIsRefused() {
        Pair<Integer, String> res = exec("load \"no such dir/model.pth\"");
        assertEquals(-1, res.v1.intValue());
        assertEquals("File not found: no such dir/model.pth", res.v2);
    }
}
