/*
 * Checks that a grouped collection view reports the live total size of the lists it wraps.
 */
package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A grouped view, as the geometry writers get it, counts what its collections hold now.
 */
class CompositeSizeTest {
    @Test
    void sizeFollowsRemovals() {
        List<String> a = new ArrayList<>(Arrays.asList("a1", "a2"));
        List<String> b = new ArrayList<>(Arrays.asList("b1"));
        // Here a holds two items and b one, so the view starts at 3.
        Collection<? extends String> all = CompositeCollections.group(a, b);
        assertEquals(3, all.size());
        // A removal through the view and a clear of b directly both have to show in the size: 3 -
        // 1 - 1 = 1.
        all.remove("a1");
        b.clear();
        assertEquals(1, all.size());
    }
}
