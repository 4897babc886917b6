/*
 * Locates one snapshot record: pos is the offset of its data just past the header, size is the
 * data length, and t is the header time.
 */
package inferno.io;

import merlin.data.scenario.ScenarioUtil;

public class SnapshotReader$SnapshotInfo {

    public final ScenarioUtil.ScenarioOutputDir outDir;
    public final long pos;
    public final long size;
    public final double t;

    public SnapshotReader$SnapshotInfo(ScenarioUtil.ScenarioOutputDir outDir, long pos, long size, double t) {
        this.outDir = outDir;
        this.pos = pos;
        this.size = size;
        this.t = t;
    }
}
