/*
 * Writes the small model as simulator input, parses small.txt back with the simulator's parser,
 * and compares the result with the KB the editor built. Both KBs are flattened by describe() into
 * the same list of strings, so any difference shows up in the assertion message.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.OccProfileSim;
import thunderheadeng.util.EmptyTaskProgress;

/** The editor's model written as simulator input reads back into the KB the editor built. */
class WriteMeshTest {
    @TempDir
    File dir;

    @Test
    void inputFileReadsBackAsTheEditorsKB() throws Exception {
        SmallModel m = SmallModel.write(dir);
        // A KB error would mean the written file and the built KB could differ for reasons outside
        // the writer.
        assertTrue(m.errors.isEmpty(), m.errors.toString());
        KB built = m.info.kb;
        // init runs on the editor's KB before it is described; the parsed KB is compared as the
        // parser leaves it.
        built.init(EmptyTaskProgress.INSTANCE);
        SimpleParser p;
        try (FileInputStream in = new FileInputStream(new File(dir, "small.txt"))) {
            p = new SimpleParser(in, dir, "small.txt");
            p.run();
        }
        List<String> expected = describe(built);
        // Fixes the expected total, so two empty or shrunken descriptions cannot match each other
        // and pass.
        assertEquals(4 + 2 + 3 + 10, expected.size(), expected.toString());
        assertEquals(expected, describe(p.getKB()));
    }

    private static List<String> describe(KB kb) {
        List<String> d = new ArrayList<>();
        for (ANode n : kb.getNodes()) {
            // Door names are sorted, so a difference in the order of a node's doors is not counted
            // as a mismatch.
            d.add("node " + n.annotatedName + " doors " + kb.getDoorNodes().contains(n) + " " + n.getDoorsOutOfRoom().stream().map(x -> x.name).sorted().toList());
        }
        for (ANode n : kb.getDoorNodes()) d.add("door " + n.name);
        for (Occupant o : kb.getOccs()) {
            // Each occupant is described by its location, the node of its triangle, its behaviour
            // and its parent profile's max velocity, so the slow profile's speed is checked too.
            d.add("occ " + o.name + " " + o.loc + " " + o.tri.node.name + " " + o.behavior.name + " "
                    + o.parentProfile.getProperty(OccProfileSim.PROP_MAXVEL));
        }
        for (Tri t : kb.getMesh().getTris()) {
            d.add("tri " + t.node.name + " " + t.terrain + " " + Arrays.stream(t.v).map(v -> v.p.toString()).toList());
        }
        return d;
    }
}
