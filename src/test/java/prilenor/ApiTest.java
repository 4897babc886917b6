/*
 * Sets up a ServerTcp on a free loopback port and an Api over it, with a fresh Config and
 * TeciProps. Command lines are fed through Api.invoke as packets from client 0. Each answer is a
 * pair of a code (-1 for a refusal) and a message.
 */
package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.SmallModel;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;

/** The command handling as prilenor.Run sets it up, fed console-style packets. */
class ApiTest {
    private static ServerTcp server;
    private static Api api;

    @BeforeAll
    static void setUp() throws IOException {
        int port;
        // Port 0 lets the system choose a free port. The probe socket is closed before ServerTcp
        // binds that number.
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
        // The quoted path with a space is taken as one argument and echoed without the quotes.
        Pair<Integer, String> res = exec("load \"no such dir/model.pth\"");
        assertEquals(-1, res.v1.intValue());
        assertEquals("File not found: no such dir/model.pth", res.v2);
    }

    @Test
    void modelIsLoadableAgainAfterFailedLoadAndAfterStopOfFinishedRun(@TempDir File dir) throws Exception {
        File bad = new File(dir, "bad.txt"); // an input that does not parse gives no engine
        Files.write(bad.toPath(), "no model here\n".getBytes(StandardCharsets.UTF_8));
        // Run twice to show that a failed load leaves the Api ready to try again, with the same
        // answer.
        for (int i = 0; i < 2; ++i)
            assertEquals("Unable to load model: bad.txt", exec("load " + bad.getPath()).v2);

        SmallModel.write(dir);

        String pth = new File(dir, "small.pth").getPath();
        assertEquals("Loaded model: small.pth", exec("load " + pth).v2);
        // the licence stand-in refuses, so the run finishes on its own
        for (int i = 0; i < 200 && !exec("resume").v2.equals("problem already finished"); ++i)
            Thread.sleep(50);
        // By this point resume has been polled every 50 ms, at most 200 times (about 10 s), until
        // it answered problem already finished. stop on that finished run gives the same answer,
        // and the model loads again after it.
        assertEquals("problem already finished", exec("stop").v2);
        assertEquals("Loaded model: small.pth", exec("load " + pth).v2);
        // Ends the second run so it does not outlive the test; its answer is not checked.
        exec("stop");
    }
}
