/*
 * Covers three round trips. The small model is opened with MerlinIO and compared with the written
 * one through a text description of floors, rooms, doors and occupants. A new Animation written to
 * JSON and parsed back must keep its UUID. A legacy SimParams put through Java serialization must
 * read back as the current SimParams, with the refinement mode set and the advanced-speeds flag
 * kept.
 */
package merlin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.SmallModel;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.animation.Animation;
import merlin.data.animation.JsonAnimationParser;
import merlin.data.animation.JsonAnimationWriter;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

/**
 * The editor's save and open: a written model reads back with the same floors, rooms, doors and occupants;
 * an animation file and the settings of an older model read back as they were written.
 */
class MerlinIOTest {
    @TempDir
    File dir;

    @Test
    void savedModelOpensAsItWasSaved() throws Exception {
        SmallModel m = SmallModel.write(dir);
        // The progress runner runs each task right away on the calling thread, so the model is
        // fully read when openModel returns.
        MerlinIO$OpenResult r = new MerlinIO().openModel(null, new File(dir, "small.pth").getPath(),
                (progress, task) -> task.run(), MerlinOIS.DM_DEFAULT);

        List<String> expected = describe(m.data);
        // Guards the comparison against an empty or reduced model: 1 floor, 2 rooms, 2 doors and 3
        // occupants give 8 lines.
        assertEquals(1 + 2 + 2 + 3, expected.size(), expected.toString());
        assertEquals(expected, describe(r.data));
    }

    @Test
    void idleAnimationKeepsItsIdThroughItsFile() throws Exception {
        Animation anim = new Animation();
        File f = new File(dir, "idle.json");
        JsonAnimationWriter.writeAnimationFile(anim, f);
        assertEquals(anim.getUuid(), JsonAnimationParser.parseAnimationFile(f).getUuid());
    }

    @Test
    void olderSettingsKeepTheirMeshRefinementAndSpeeds() throws Exception {
        // an older stream has no refinement mode; one is derived from its stored triangle area
        merlin.legacy.v0172.data.SimParams old = new merlin.legacy.v0172.data.SimParams();
        // Private fields are set by reflection: the mode is null, so reading must derive
        // TRIANGLE_AREA, and the speed flag is true, so it must survive.
        Field mode = old.getClass().getDeclaredField("navmeshRefinement");
        mode.setAccessible(true);
        mode.set(old, null);
        Field speeds = old.getClass().getDeclaredField("useAdvancedProfileSpeeds");
        speeds.setAccessible(true);
        speeds.set(old, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(old);
        }
        // Reading must yield the current SimParams class, or the cast throws ClassCastException.
        SimParams p = (SimParams) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(SimParams.NavMeshRefinement.TRIANGLE_AREA, p.get(SimParams.NAVMESH_REFINEMENT));
        assertEquals(true, p.get(SimParams.USE_ADVANCED_PROFILE_SPEEDS));
    }

    /**
     * One line per object, in the order flatten gives, so the comparison also checks order; it
     * includes room area, door width, and each occupant's point, room, profile and behavior.
     */
    private static List<String> describe(MerlinData data) {
        List<String> d = new ArrayList<>();
        for (Floor f : data.floors.flatten(Floor.class)) d.add("floor " + f.getName());
        for (EgressRoom r : data.floors.flatten(EgressRoom.class)) d.add("room " + r.getName() + " " + r.getArea());
        for (EgressDoor e : data.floors.flatten(EgressDoor.class)) d.add("door " + e.getName() + " " + e.getWidth());
        for (EgressAgent a : data.agents.flatten(EgressAgent.class)) {
            d.add("occ " + a.getName() + " " + a.getLocation().point + " " + ((EgressRoom) a.getRoom()).getName() + " "
                    + a.getProfile().getName() + " " + a.getBehavior().getName());
        }
        return d;
    }
}
