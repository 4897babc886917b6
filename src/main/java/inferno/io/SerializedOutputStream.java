/*
 * Lets an output file survive Java serialization. Only the path is saved, along with the file's
 * length and write position. On reading back, the file is reopened, cut to that length and
 * positioned there, so output resumes where the snapshot was taken.
 */
package inferno.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileChannel;

/**
 * Writes to a file as an output stream but it serializes it by storing the file
 * filename and its position and synchronizing the file handle when reading it
 * back.
 */
public class SerializedOutputStream implements Serializable {

    private static final long serialVersionUID = 6915461716151805089L;
    private String d_filename;
    /**
     * Created lazily by initStreams and left out of serialization.
     */
    private transient RandomAccessFile d_raf = null;
    private transient OutputStream d_stream = null;

    public SerializedOutputStream(String filename) {
        d_filename = filename;
    }

    public OutputStream stream() throws FileNotFoundException {
        initStreams(true);
        return d_stream;
    }

    /**
     * init the streams
     *
     * @param truncate deletes the file first so it starts as a brand new one
     * @throws FileNotFoundException
     */
    private void initStreams(boolean truncate) throws FileNotFoundException {
        // Opening happens only once and later calls reuse the handles, so truncate only matters on
        // the first call.
        if (d_stream == null || d_raf == null) {
            File file = new File(d_filename);
            if (truncate) {
                file.delete();
            }
            d_raf = new RandomAccessFile(file, "rw");
            d_stream = new SerializedOutputStream$StreamedDataOutput(d_raf);
        }
    }

    public FileChannel getChannel() throws FileNotFoundException {
        initStreams(true);
        return d_raf.getChannel();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        initStreams(true);
        d_stream.flush();
        // If nothing was opened yet, initStreams creates an empty file first and both values are
        // 0.
        out.writeLong(d_raf.getChannel().size());
        out.writeLong(d_raf.getChannel().position());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        long len = in.readLong();
        long pos = in.readLong();
        // The saved path may be redirected before reopening, and the recorded length and position
        // are applied to the adjusted file.
        d_filename = InfernoOIS.adjustOutputPath(in, d_filename);
        initStreams(false);
        d_raf.getChannel().truncate(len);
        d_raf.getChannel().position(pos);
    }
}
