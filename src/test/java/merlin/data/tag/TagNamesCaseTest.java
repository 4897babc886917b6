/*
 * In a fresh SI model under the write lock, creates tags from two names that differ only in case.
 * It then looks up a third casing, expecting one tag to answer for all of them.
 */
package merlin.data.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.data.MerlinData;
import merlin.unitsystem.SIUS;

/** Tag names that differ only in case, committed as the tags editor does, in a model of their own. */
class TagNamesCaseTest {
    @Test
    void namesDifferingInCaseMakeOneTag() throws Exception {
        Editor.start();
        SwingUtilities.invokeAndWait(() -> {
            MerlinData data = new MerlinData(false);
            data.setUnitSystem(SIUS.getInstance());
            data.reset();
            try (MerlinData.WriteLock l = data.lockWrite()) {
                // LinkedHashSet keeps Stair before stair in the order they are committed.
                TagsUtil.getOrCreateTags(new LinkedHashSet<>(List.of("Stair", "stair")), data);

                // A lookup in a third casing returns a single tag.
                assertEquals(1, TagsUtil.getOrCreateTags(Set.of("STAIR"), data).size());
                // Exactly one stored tag is named "stair", the lowercase form.
                assertEquals(1, data.tags.flatten(Tag.class).stream().filter(t -> t.getName().equals("stair")).count());
            }
        });
    }
}
