/*
 * Checks how settings are read from the environment, with an absent variable falling back to its
 * default.
 */
package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Settings come from the environment; an absent variable gives the default. */
class EnvUtilTest {
    /** A variable no environment sets. */
    private static final String ABSENT = "PTH_TESTS_ENVUTILTEST_UNSET";

    @Test
    void getDirMakesRelativeDefaultsRelativeToWorkingFolder() {
        // A relative default gets "./" put in front, so "out/x" becomes "./out/x".
        assertEquals(new File("./out/x"), EnvUtil.getDir(new TestPrefs.Prop<>(ABSENT, "out/x")));
        // a leading separator gets no extra "/"
        assertEquals(new File(".\\x"), EnvUtil.getDir(new TestPrefs.Prop<>(ABSENT, "\\x")));
        File abs = new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile();
        // An absolute default comes back unchanged.
        assertEquals(abs, EnvUtil.getDir(new TestPrefs.Prop<>(ABSENT, abs.getPath())));
    }

    @Test
    void getUsesParserOnlyForSetVariables() {
        // PATH is used as the variable that is sure to be set.
        String path = System.getenv("PATH");
        assertNotNull(path, "PATH is expected in the environment");
        // the text of PATH is not "true", so the Boolean parser gives false over the default true
        assertEquals(Boolean.FALSE, EnvUtil.get(new TestPrefs.Prop<>("PATH", true)));
        assertEquals(Boolean.TRUE, EnvUtil.get(new TestPrefs.Prop<>(ABSENT, true)));
    }

    @Test
    void getEnvPropFallsBackToDefaultWhenParserFails() {
        // PATH's text is not a number, so parseInt throws and the supplied default 42 is returned
        // instead.
        Integer v = EnvUtil.getEnvProp(new TestPrefs.Prop<Integer>("PATH", () -> 42, null), Integer::parseInt);
        assertEquals(42, v);
    }
}
