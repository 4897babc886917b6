/*
 * Supplies the results API with the length and time units, the folder and base name of the open
 * model file, and the app preferences. It reads the app's current data on every call.
 */
package merlin;

import java.io.File;

import merlin.unitsystem.UnitSystem;

import results.api.ICallbacks;
import results.api.UnitType;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.TeciProps;

class MerlinAppResultsTest$ResultsCallbacks implements ICallbacks {
    final MerlinAppResultsTest app;

    MerlinAppResultsTest$ResultsCallbacks(MerlinAppResultsTest app) {
        this.app = app;
    }

    public IUnitSrc getUnit(UnitType type) {
        // Only length and time are mapped. Any other type trips the assertion when assertions are
        // enabled, and otherwise returns null.
        switch (type) {
            case LENGTH:
                return UnitSystem.getType(0, true);
            case TIME:
                return UnitSystem.getType(1, true);
            default:
                assert false;

                return null;
        }
    }

    public File getRootDir() {
        // An unsaved model uses the last open-directory preference, or an empty path when that
        // preference is unset.
        if (this.app.getData().filename == null) {
            String path = (String)MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
            return path == null ? new File("") : new File(path);
        } else {
            return new File(this.app.getData().filename).getParentFile();
        }
    }

    public String getRootName() {
        // Unsaved models are named untitled; otherwise the name is the first element of
        // splitFilename applied to the file's name.
        return this.app.getData().filename == null ? Intl.intl("untitled") : FilenameManager.splitFilename((new File(this.app.getData().filename)).getName())[0];
    }

    public TeciProps getPreferences() {
        return this.app.getPrefs();
    }
}
