/*
 * In this graph, S→Q→R→X starts with the cheaper edge (4 < 5) but totals 4+4+4 = 12, while S→P→X
 * totals 5+1 = 6. With a zero heuristic, getPath must return the goal node with g 6, and
 * prepending along its parent links gives S, P, X.
 */
package merlin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A path of cheap edges that ends in a dearer one beats a path whose edges are each cheaper but add up to more. */
class AStarTest {
    @Test
    void returnsPathOfLeastTotalCost() {
        Map<String, Map<String, Double>> g = Map.of("S", Map.of("P", 5.0, "Q", 4.0), "P", Map.of("X", 1.0),
                "Q", Map.of("R", 4.0), "R", Map.of("X", 4.0), "X", Map.of());
        AStar.AStarSuccess res = (AStar.AStarSuccess) AStar.getPath("S", n -> g.get(n).keySet(), n -> 0,
                (a, b) -> g.get(a).get(b), "X"::equals);
        List<Object> path = new ArrayList<>();
        for (AStar.ANode<?> n = res.node; n != null; n = n.parent)
            path.add(0, n.node);
        assertEquals(List.of("S", "P", "X"), path);
        assertEquals(6.0, res.node.g);
    }
}
