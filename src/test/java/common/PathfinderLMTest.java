/*
 * Checks that a license manager started from empty preferences is refused and reports no
 * authorization.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import thunderheadeng.util.TeciProps;

class PathfinderLMTest {
    @Test
    void licenceCheckRefuses() {
        PathfinderLM lm = new PathfinderLM();
        assertFalse(PathfinderLM.startFromPrefs(lm, new TeciProps()));
        assertFalse(lm.isAuthorized());
    }
}
