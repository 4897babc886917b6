/*
 * Adapts a DataOutput into an OutputStream by forwarding every write. flush and close are
 * forwarded only when the target is Flushable or Closeable. A RandomAccessFile is Closeable but
 * not Flushable, so for it flush does nothing and close closes the file.
 */
package inferno.io;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

class SerializedOutputStream$StreamedDataOutput extends OutputStream {

    private final DataOutput d_output;

    public SerializedOutputStream$StreamedDataOutput(DataOutput output) {
        d_output = output;
    }

    @Override
    public void write(int b) throws IOException {
        d_output.write(b);
    }

    @Override
    public void write(byte[] data) throws IOException {
        d_output.write(data);
    }

    @Override
    public void write(byte[] data, int from, int len) throws IOException {
        d_output.write(data, from, len);
    }

    @Override
    public void flush() throws IOException {
        if (d_output instanceof Flushable) {
            ((Flushable) d_output).flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (d_output instanceof Closeable) {
            ((Closeable) d_output).close();
        }
    }
}
