/*
 * Stores the recent-files menu size into a Properties object and reads it back through a newly
 * built action, with no file or editor involved.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;

/** The number of recent files the menu shows is stored and loaded with the list. */
class RecentFilesCountTest {
    @Test
    void theCountComesBackAfterARestart() {
        final Properties prefs = new Properties();
        final MerlinData data = new MerlinData(false);
        final RecentFilesAction before = new RecentFilesAction(data, prefs);
        before.getMenu().setNumMenuItems(4);
        before.store(prefs);

        // A second action built from the same prefs must read back the 4 stored by the first, not
        // keep its own value.
        assertEquals(4, new RecentFilesAction(data, prefs).getMenu().getNumMenuItems());
    }
}
