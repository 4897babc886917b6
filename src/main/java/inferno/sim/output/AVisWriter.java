/*
 * Writes a binary file whose frame index grows alongside the frames instead of being written at
 * the end. Frame data is appended through a buffered DataOutputStream. Index entries go by
 * positional writes on the file's channel into blocks reserved earlier, so the index can grow
 * without moving frame data. writeHeader must run once before any frame, since it writes the
 * version and flags and reserves the first index block. Serialization keeps the file and index
 * state; the streams and channels are transient and are reopened on first use after a restore.
 */
package inferno.sim.output;

import inferno.io.SerializedOutputStream;
import inferno.sim.KB;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the binary visualization (time history) files. Layout, all numbers big-endian:
 * <ul>
 * <li>int version, int flags</li>
 * <li>the first block of the frame index ({@link #FRAME_IX_BLOCK_SIZE} bytes), an interleaved
 * block chain of entries (float time, long position of the frame's data)</li>
 * <li>the subclass's header data</li>
 * <li>frame data, with the blocks of the interleaved block chains placed between frames as
 * they are needed</li>
 * </ul>
 * The file survives snapshots: its name and length are saved, and a restored run continues
 * writing where the snapshot left off.
 */
public abstract class AVisWriter implements Closeable, Serializable
{
    static final long serialVersionUID = 1L;

    /** Size in bytes of each block of the frame index: 256 entries and the link */
    public static final int FRAME_IX_BLOCK_SIZE = 256 * 12 + InterleavedBlockWriter.LINK_SIZE;

    /**
     * Owns the file; both the buffered frame stream and the index's channel come from it.
     */
    private final SerializedOutputStream d_file;
    private final int d_version;
    private final int d_flags;
    private final InterleavedBlockWriter d_frameIx;
    /**
     * Transient, so null after a restore; getStream recreates it.
     */
    private transient DataOutputStream d_out;

    /**
     * Creates the file, replacing any file of that name.
     * @throws FileNotFoundException if the file cannot be created
     */
    protected AVisWriter(String fname, int version, int flags) throws FileNotFoundException
    {
        d_file = new SerializedOutputStream(fname);
        d_version = version;
        d_flags = flags;
        // Buffered, so bytes may sit in memory until a flush; every method here that reads the
        // channel position flushes first.
        d_out = new DataOutputStream(new BufferedOutputStream(d_file.stream()));
        // An inner instance, so its blocks go into this writer's file.
        d_frameIx = new InterleavedBlockWriter(FRAME_IX_BLOCK_SIZE);
    }

    /** Writes the data the subclass keeps in the file header */
    protected abstract void writeCustomHeaderData(KB kb, DataOutputStream out) throws IOException;

    /** Writes the file header; must be called once, before the first frame */
    public void writeHeader(KB kb)
    {
        try {
            DataOutputStream out = getStream();
            // Version and flags take the first 8 bytes. init then reserves the first index block
            // at the end of the file, right after them, flushing first so the channel position
            // counts them.
            out.writeInt(d_version);
            out.writeInt(d_flags);
            d_frameIx.init();
            // Custom header data follows the first index block.
            writeCustomHeaderData(kb, out);
            out.flush();
        } catch (IOException e) {
            // IO failures surface unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** The stream frames are written to, at the end of the file */
    protected DataOutputStream getStream()
    {
        // d_out is transient, so it is null after deserialization; a new stream is opened from the
        // saved file.
        if (d_out == null) {
            // after a restore from a snapshot
            try {
                d_out = new DataOutputStream(new BufferedOutputStream(d_file.stream()));
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        }
        return d_out;
    }

    /** Position in the file the next byte of the stream goes to */
    protected long getPos() throws IOException
    {
        // The flush makes the channel position include every byte handed to the stream; without it
        // buffered bytes would be missed and the position would be too small.
        getStream().flush();
        return getChannel().position();
    }

    /** Records in the frame index that the frame at time t starts at position pos */
    protected void writeFrameIx(double t, long pos) throws IOException
    {
        // Each entry is 12 bytes, a 4-byte float time and an 8-byte long position, so a 3072-byte
        // data area holds exactly 256 entries.
        d_frameIx.beginWrite();
        DataOutputStream dos = new DataOutputStream(d_frameIx);
        // The time is narrowed to float precision in the file.
        dos.writeFloat((float) t);
        dos.writeLong(pos);
        d_frameIx.endWrite();
        getStream().flush();
    }

    private FileChannel getChannel() throws IOException
    {
        return d_file.getChannel();
    }

    @Override
    public void close() throws IOException
    {
        // Closing the DataOutputStream flushes its buffer and closes the streams it wraps.
        getStream().close();
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // Buffered bytes must reach the file before its length is saved with it.
        if (d_out != null) {
            d_out.flush();
        }
        s.defaultWriteObject();
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();
        // d_out needs no work here, because getStream reopens it on first use; the block writer
        // still has to reset its transient channel and its writing flag.
        d_frameIx.deserialize();
    }

    /**
     * A stream of data kept in a chain of fixed-size blocks of the owner's file. Each block is
     * reserved at the end of the file when the previous one is full, so the blocks lie between
     * the frames written meanwhile. A block holds blockSize - 8 bytes of data followed by the
     * long file position of the next block (0 while there is none). Unwritten data reads as 0.
     * <p>
     * Positions (getPos, setPos) count the data bytes of the chain from its start, so a writer
     * can go back and patch bytes it wrote earlier.
     */
    public class InterleavedBlockWriter extends OutputStream implements Serializable
    {
        static final long serialVersionUID = 1L;

        /** Bytes at the end of each block holding the position of the next block */
        public static final int LINK_SIZE = 8;

        /**
         * Block size including the 8-byte link; dataSize is what remains for data.
         */
        private final int d_blockSize;
        /** File positions of the blocks, in chain order */
        private final List<Long> d_blocks = new ArrayList<>();
        /** Current position in the chain's data */
        private long d_pos;
        /**
         * Guards against nested beginWrite calls; only checked when assertions are enabled.
         */
        private boolean d_writing;
        /**
         * Transient; fetched again through channel or deserialize after a restore.
         */
        private transient FileChannel d_channel;

        /** @param blockSize bytes per block, the link included */
        public InterleavedBlockWriter(int blockSize)
        {
            // A block must have room for at least one data byte besides its link.
            if (blockSize <= LINK_SIZE) {
                throw new IllegalArgumentException("Block size " + blockSize + " leaves no room for data");
            }
            d_blockSize = blockSize;
        }

        /**
         * @param owner the writer whose file holds the blocks; must be the enclosing writer
         * @param blockSize bytes per block, the link included
         */
        public InterleavedBlockWriter(AVisWriter owner, int blockSize)
        {
            this(blockSize);
            // Only checked when assertions are enabled; the blocks always go to the enclosing
            // writer's file, whatever owner is passed.
            assert owner == AVisWriter.this;
        }

        /** Reserves the first block at the current end of the file */
        public void init() throws IOException
        {
            d_channel = getChannel();
            // A second init keeps the existing chain instead of reserving another first block.
            if (d_blocks.isEmpty()) {
                allocateBlock();
            }
        }

        /** Restores the file access after the owner was restored from a snapshot */
        public void deserialize() throws IOException
        {
            // Without blocks no channel is fetched; channel fetches it lazily later.
            d_channel = d_blocks.isEmpty() ? null : getChannel();
            // A write that was in progress at snapshot time is not resumed.
            d_writing = false;
        }

        /** Starts writing a piece of data; init must have been called */
        public void beginWrite()
        {
            if (d_blocks.isEmpty()) {
                // Without a first block there is nowhere to write.
                throw new IllegalStateException("Block writer not initialized");
            }
            assert !d_writing;
            d_writing = true;
        }

        /** Ends the piece of data begun by beginWrite */
        public void endWrite() throws IOException
        {
            assert d_writing;
            d_writing = false;
            getStream().flush();
        }

        /** Current position in the chain's data */
        public long getPos()
        {
            return d_pos;
        }

        /** Moves to a position in the chain's data, e.g. to patch bytes written earlier */
        public void setPos(long pos)
        {
            // Any non-negative position is allowed, even one past the written data. A later write
            // there reserves the blocks it needs, and the skipped bytes read as 0.
            if (pos < 0) {
                throw new IllegalArgumentException("Negative position " + pos);
            }
            d_pos = pos;
        }

        private int dataSize()
        {
            return d_blockSize - LINK_SIZE;
        }

        private FileChannel channel() throws IOException
        {
            // The lazy fetch covers writes after a restore that left the channel unset.
            if (d_channel == null) {
                d_channel = getChannel();
            }
            return d_channel;
        }

        /** Reserves a block of zeros at the end of the file and links it from the last block */
        private void allocateBlock() throws IOException
        {
            DataOutputStream out = getStream();
            // The flush makes the channel position the true end of the file, which becomes the new
            // block's start.
            out.flush();
            long start = channel().position();
            // The block's zeros go through the buffered stream like frame data, so the block sits
            // at the end of the file between frames.
            out.write(new byte[d_blockSize]);
            // The zeros must be in the file before data is written into the block.
            out.flush();
            if (!d_blocks.isEmpty()) {
                long prev = d_blocks.get(d_blocks.size() - 1);
                ByteBuffer link = ByteBuffer.allocate(LINK_SIZE).order(ByteOrder.BIG_ENDIAN);
                link.putLong(start);
                link.flip();
                // Links the previous block to this one: its last 8 bytes, at prev + dataSize(),
                // get this block's start position.
                writeFully(link, prev + dataSize());
            }
            d_blocks.add(start);
        }

        /**
         * A positional channel write may write fewer bytes than asked, hence the loop. Positional
         * writes leave the channel's own position unchanged, so appending through the stream is
         * unaffected.
         */
        private void writeFully(ByteBuffer buf, long filePos) throws IOException
        {
            long p = filePos;
            while (buf.hasRemaining()) {
                p += channel().write(buf, p);
            }
        }

        @Override
        public void write(int b) throws IOException
        {
            // A single byte goes through the array path, so block handling stays in one place.
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            while (len > 0) {
                // Maps the chain position to a block and an offset. With the frame index's
                // 3072-byte data area, position 3080 is block 1, offset 8.
                int blockIx = (int) (d_pos / dataSize());
                int inBlock = (int) (d_pos % dataSize());
                // A loop, not a single check, because after setPos beyond the end several blocks
                // may be missing.
                while (blockIx >= d_blocks.size()) {
                    allocateBlock();
                }
                // Writes only up to the block's data end, never into its link. For example, 12
                // bytes at offset 3066 put 6 here and 6 at the start of the next block.
                int n = Math.min(len, dataSize() - inBlock);
                writeFully(ByteBuffer.wrap(b, off, n), d_blocks.get(blockIx) + inBlock);
                d_pos += n;
                off += n;
                len -= n;
            }
        }
    }
}
