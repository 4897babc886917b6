/*
 * Byte buffer for one response. asyncSend passes its internal array and count straight to the
 * server, so only the bytes written so far go out.
 */
package prilenor;

import java.io.ByteArrayOutputStream;

public class Api$MessageStream extends ByteArrayOutputStream {
    protected Api$MessageStream() {
    }

    public void asyncSend(IServer server, IPacket packet) {
        server.asyncSend(packet, buf, 0, count, null);
    }
}
