/*
 * Scans a snapshot file made of records, each a long data length and a double time followed by
 * serialized data, and reopens one record as an Engine.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.data.scenario.ScenarioUtil;

public class SnapshotReader {

    public static List<SnapshotReader$SnapshotInfo> getSnapshots(
            ScenarioUtil.ScenarioOutputDir outDir) {
        List<SnapshotReader$SnapshotInfo> res = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(outDir.getSnapshotFilePath().toFile())) {
            while (true) {
                // An unbuffered DataInputStream reads straight from fis, so the channel position
                // after the header is exactly where the data starts; the first record's data
                // begins at 16.
                DataInputStream di = new DataInputStream(fis);
                long msgLen = di.readLong();
                double time = di.readDouble();
                // A placeholder header of -1 and NaN marks a write that never finished, and
                // scanning stops there.
                if (msgLen == -1 || Double.isNaN(time)) {
                    break;
                }
                long posOffset = fis.getChannel().position();
                res.add(new SnapshotReader$SnapshotInfo(outDir, posOffset, msgLen, time));
                fis.getChannel().position(posOffset + msgLen);
            }
        } catch (Throwable t) {
        }
        // End of file or any other error is swallowed, so this returns the records found before
        // it.
        return res;
    }

    public static Engine openSnapshot(File snapshotsFile, SnapshotReader$SnapshotInfo info, boolean truncate) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(snapshotsFile, "rw")) {
            raf.getChannel().position(info.pos);
            BufferedInputStream is = new BufferedInputStream(Channels.newInputStream(raf.getChannel()));
            InfernoOIS stream = new InfernoOIS(is, snapshotsFile);
            if (!stream.canOpenVersion()) {
                throw new IOException(Intl.intl("The snapshot was made with an incompatible version."));
            }
            Engine res = stream.readSnapshot();
            // Drop the snapshots after this one.
            if (truncate) {
                // Cuts the file right after this record, dropping later snapshots so that new ones
                // append after it.
                raf.getChannel().truncate(info.pos + info.size);
            }
            return res;
        } catch (IOException e) {
            throw e;
        } catch (Throwable ex) {
            throw new IOException(ex);
        }
    }
}
