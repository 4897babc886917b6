/*
 * Appends serialized Engine snapshots to one file as length-prefixed records that SnapshotReader
 * can locate one by one. The constructor deletes any existing file, and deserialization may
 * redirect the path.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

public class SnapshotWriter implements Serializable {

    static final long serialVersionUID = 1L;

    private String d_filename;

    public SnapshotWriter(String filename) throws SnapshotWriter$SnapshotWriterInitException {
        d_filename = filename;
        try {
            File out = new File(filename);
            if (out.exists()) {
                Files.delete(out.toPath());
            }
        } catch (Exception e) {
            // Passes on the failed delete's message and cause, not the exception itself.
            throw new SnapshotWriter$SnapshotWriterInitException(this, e.getMessage(), e.getCause());
        }
    }

    public String getFilename() {
        return d_filename;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_filename = InfernoOIS.adjustOutputPath(in, d_filename);
    }

    @SuppressWarnings("resource")
    public void write(Engine engine) throws IOException {
        try (
                RandomAccessFile raf = new RandomAccessFile(d_filename, "rw"); BufferedOutputStream os = new BufferedOutputStream(Channels.newOutputStream(raf.getChannel()));) {
            // We write in each snapshot the exactly number
            // of bytes of this snapshot. This way we can read every snapshot
            // individually.
            FileChannel channel = raf.getChannel();
            channel.position(channel.size());
            long sizePos = channel.position();
            //Write dummy data until we get the actual data.
            DataOutputStream dos = new DataOutputStream(os);
            // A placeholder header of -1 and NaN is written first. If writing stops midway it
            // stays, and SnapshotReader.getSnapshots stops at it.
            dos.writeLong(-1);
            dos.writeDouble(Double.NaN);
            // Flushes are needed before reading positions, since bytes still in the
            // BufferedOutputStream have not reached the channel.
            dos.flush();
            long startPos = channel.position();
            InfernoOOS stream = new InfernoOOS(os);
            stream.writeSnapshot(engine);
            stream.flush();
            long endPos = channel.position();
            // Now we can write what we want
            channel.position(sizePos);
            // Overwrites the placeholder after seeking back. Starting from an empty file, startPos
            // is 16, and a 1000-byte engine makes endPos 1016 and the length 1000.
            dos.writeLong(endPos - startPos);
            dos.writeDouble(engine.t());
            dos.flush();
        } catch (IOException ex) {
            throw ex;
        } catch (Throwable t) {
            // Non-IO failures are wrapped so callers only handle IOException.
            throw new IOException(t);
        }
    }
}
