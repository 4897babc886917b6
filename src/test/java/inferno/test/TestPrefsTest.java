/*
 * Checks that a setting's default parser follows the type of its default value, and that the suite
 * setting builds its class from a name.
 */
package inferno.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TestPrefsTest {
    @Test
    void defaultParsersFollowTheDefaultsType() {
        assertEquals(Boolean.TRUE, TestPrefs.STORE.parser.apply("TRUE"));
        // Only "true" in any letter case gives true; "yes" and null give false.
        assertEquals(Boolean.FALSE, TestPrefs.STORE.parser.apply("yes"));
        assertEquals(Boolean.FALSE, TestPrefs.STORE.parser.apply(null));
        assertEquals("out/", TestPrefs.STORE_LOCATION.parser.apply("out/"));
    }

    @Test
    void suiteSettingBuildsTheNamedClass() {
        assertTrue(TestPrefs.TESTSUITE.defVal.get() instanceof NightlyTests);
        // A class name is turned into an instance of that class.
        assertTrue(TestPrefs.TESTSUITE.parser.apply(TempTests.class.getName()) instanceof TempTests);
        // An unknown class name makes the parser throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> TestPrefs.TESTSUITE.parser.apply("inferno.test.NoSuchSuite"));
    }
}
