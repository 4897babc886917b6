/*
 * Declares the editor's typed preference keys with their defaults, and shares one set of
 * preferences for the whole run. Every read and write goes through instance(). It returns an
 * installed alternate if there is one; otherwise it reads the preferences file once and caches the
 * result. Changes made with set stay in memory until save() writes the whole set back. Loading
 * records the version number stored in the file, and saving always stamps the latest version
 * first. Code that needs the file's format can ask getVersion().
 */
package merlin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * The editor's preference keys and typed access to the preferences in use. The preferences are
 * kept in <APPDATA>/<name>/<name>.props (name: Version.NAME), the file the control server (prilenor.Run) reads
 * as well, so they persist between runs.
 */
public class MerlinPrefs {

    /**
     * Format of the preferences file. The version a file was written with is read when it is
     * loaded (getVersion); a file is always written with the latest one.
     */
    public static enum Version {
        VER_0000,
        VER_0001,
        VER_0002,
        VER_0003;

        /**
         * The latest version is simply the last constant declared. The file stores ordinals, so a
         * new format goes at the end, and reordering constants would change what stored numbers
         * mean.
         */
        static Version latest() {
            return values()[values().length - 1];
        }
    }

    public static final String APP_NAME = merlin.Version.NAME;

    /**
     * Holds a Version ordinal rather than the constant, so load maps it back with values()[ver].
     */
    private static final TypedProp<Integer> VERSION_PROP = TypedProps.newProp("MerlinPrefs.Version", Version.VER_0000.ordinal());

    // directories and files
    public static final TypedProp<String> OPEN_DIR_PREF = TypedProps.newProp("OpenDir", String.class);
    public static final TypedProp<String> LIB_DLG_OPEN_DIR_PREF = TypedProps.newProp("LibraryDlg.OpenDir", String.class);
    public static final TypedProp<String> LIB_DLG_LAST_LIB = TypedProps.newProp("LibraryDlg.LastLib", String.class);
    public static final TypedProp<String> AVATAR_IMPORT_DIR_PREF = TypedProps.newProp("AvatarImport.Dir", String.class);

    // licensing
    public static final TypedProp<String> KEY_LICENSEDIR_PROP = TypedProps.newProp("License.Dir", String.class);
    public static final TypedProp<String> KEY_LICENSEDSERVER_PROP = TypedProps.newProp("License.Server", String.class);

    // units
    public static final TypedProp<String> KEY_UNITSYSTEM_PROP = TypedProps.newProp("UnitSystem", String.class);

    // rendering
    public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10 = TypedProps.newProp("Render.HardwareSkinningVP10", false);
    public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140 = TypedProps.newProp("Render.HardwareSkinningGLSL140", false);
    /** In bytes; the preferences dialog shows it in KB. */
    public static final TypedProp<Long> KEY_RFIXED_MAX_VB_SIZE = TypedProps.newProp("Render.MaxVBSize", 4194304L);
    /** Old keys, moved to their RenderPrefs equivalents when the model view starts. */
    public static final TypedProp<Boolean> KEY_USEVERTEXBUFFERS = TypedProps.newProp("UseVertexBuffers", true);
    public static final TypedProp<Boolean> SCENE_SHADERS = TypedProps.newProp("Scene.Shaders", true);
    public static final TypedProp<Integer> SCENE_MULTISAMPLES = TypedProps.newProp("Scene.Multisamples", 0);
    public static final TypedProp<Integer> SCENE_ANISOTROPIC_FILTERING = TypedProps.newProp("Scene.AnisotropicFiltering", 0);

    /** Tolerances used when curved geometry is turned into display edges and faces. */
    public static final TypedProp<Double> DISPLAY_EDGE_ERROR = TypedProps.newProp("Display.EdgeError", 0.01);
    public static final TypedProp<Double> DISPLAY_FACE_ERROR = TypedProps.newProp("Display.FaceError", 0.01);
    /** Clean up room geometry as it is edited. */
    public static final TypedProp<Boolean> MESH_OPTIMIZATION = TypedProps.newProp("MeshOptimization", true);
    public static final TypedProp<Integer> UNDO_STACK_SIZE = TypedProps.newProp("Undo.StackSize", 50);

    // model backups
    public static final TypedProp<Boolean> BACKUP_AUTOSAVE = TypedProps.newProp("Backup.Autosave", true);
    /** In minutes. */
    public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL = TypedProps.newProp("Backup.AutosaveInterval", 10.0);
    public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN = TypedProps.newProp("Backup.BackupOnOpen", true);
    public static final TypedProp<Boolean> BACKUP_CUSTOMDIR = TypedProps.newProp("Backup.CustomDir", false);
    public static final TypedProp<String> BACKUP_CUSTOMDIR_PATH = TypedProps.newProp("Backup.CustomDirPath", "");
    public static final TypedProp<Boolean> BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT = TypedProps.newProp("Backup.WriteSnapshots", false);

    // 3D view display options
    public static final TypedProp<Boolean> ShowSystemMouseProp = TypedProps.newProp("View.ShowSystemMouse", false);
    public static final TypedProp<Boolean> ShowGuidesProp = TypedProps.newProp("View.ShowGuides", true);
    public static final TypedProp<Boolean> DrawWireframeProp3d = TypedProps.newProp("View3d.DrawWireframe", false);
    public static final TypedProp<Boolean> ShowTexturesProp3d = TypedProps.newProp("View3d.ShowTextures", true);
    public static final TypedProp<Boolean> ShowOutlinesProp3d = TypedProps.newProp("View3d.ShowOutlines", true);
    public static final TypedProp<Boolean> UseSmoothLightingProp3d = TypedProps.newProp("View3d.SmoothLighting", true);
    public static final TypedProp<Boolean> DrawWireframeProp2d = TypedProps.newProp("View2d.DrawWireframe", false);
    public static final TypedProp<Boolean> ShowTexturesProp2d = TypedProps.newProp("View2d.ShowTextures", true);
    public static final TypedProp<Boolean> ShowOutlinesProp2d = TypedProps.newProp("View2d.ShowOutlines", true);
    public static final TypedProp<Boolean> UseSmoothLightingProp2d = TypedProps.newProp("View2d.SmoothLighting", true);
    /** Holds a MerlinDispProps.ColorRoomsBy prefId; 1 is SET_COLOR. */
    public static final TypedProp<Integer> ColorRoomsByProp = TypedProps.newProp("View.ColorRoomsBy", 1);
    /** Holds a MerlinDispProps.ColorOccTargetsBy name. */
    public static final TypedProp<String> ColorOccTargtesByProp = TypedProps.newProp("View.ColorOccTargetsBy", "DEFAULT");

    // screenshots
    public static final TypedProp<String> LastScreenShotAbsoluteProp = TypedProps.newProp("Screenshot.LastFile", "");
    public static final TypedProp<Integer> LastScreenShotWidth = TypedProps.newProp("Screenshot.Width", 1920);
    public static final TypedProp<Integer> LastScreenShotHeight = TypedProps.newProp("Screenshot.Height", 1080);
    public static final TypedProp<Boolean> LastScreenShotPyroButton = TypedProps.newProp("Screenshot.Pyro", true);
    public static final TypedProp<Boolean> POVScreenShotAntiAlias = TypedProps.newProp("Screenshot.POVAntiAlias", true);
    public static final TypedProp<Boolean> POVScreenShotShadows = TypedProps.newProp("Screenshot.POVShadows", true);
    public static final TypedProp<Boolean> POVScreenShotPOVFile = TypedProps.newProp("Screenshot.POVFile", false);

    // updates
    public static final TypedProp<Boolean> CHECK_VERSION_STARTUP = TypedProps.newProp("Updates.CheckOnStartup", true);
    public static final TypedProp<Boolean> SKIP_UPDATE = TypedProps.newProp("Updates.Skip", false);
    public static final TypedProp<String> SKIP_UPDATE_VERSION = TypedProps.newProp("Updates.SkipVersion", "");

    // messages
    public static final TypedProp<Boolean> SHOW_OCCTARGET_RESERVATION_MSG = TypedProps.newProp("Msg.OccTargetReservation", true);
    public static final TypedProp<Boolean> ShowCustomProfilesWarning = TypedProps.newProp("Msg.CustomProfilesWarning", true);

    // results
    public static final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET = TypedProps.newProp("Results.OpenThroughSocket", true);

    /** Preferences handed in by installAlternate; they replace the file for the rest of the run. */
    private static TeciProps s_alternate = null;
    /** Read from the preferences file on first use. */
    private static TeciProps s_prefs = null;
    /**
     * Starts at the latest version and changes only in load(). So while an alternate is installed,
     * the file is never loaded and getVersion reports the latest version.
     */
    private static Version s_loadedVersion = Version.latest();

    /**
     * Makes the given preferences the ones in use, in place of the preferences file. The control
     * server installs the preferences it read before it starts.
     */
    public static synchronized void installAlternate(TeciProps prefs) {
        // Takes effect even after the file preferences were cached, because instance() checks the
        // alternate first. The cached file preferences are kept but unused, and passing null goes
        // back to them.
        s_alternate = prefs;
    }

    /** The preferences in use: an installed alternate, else those of the preferences file. */
    public static synchronized TeciProps instance() {
        if (s_alternate != null) {
            return s_alternate;
        }
        // The file is read at most once per run, and every caller then shares the same object. A
        // set made anywhere is seen everywhere, but reaches disk only through save().
        if (s_prefs == null) {
            s_prefs = load();
        }
        return s_prefs;
    }

    /** The version of the preferences file as it was read. */
    public static synchronized Version getVersion() {
        // Called only to force the first load, which is what sets s_loadedVersion.
        instance();
        return s_loadedVersion;
    }

    public static <T> T get(TypedProp<T> prop) {
        return instance().get(prop);
    }

    public static <T> void set(TypedProp<T> prop, T value) {
        instance().set(prop, value);
    }

    public static boolean getBoolean(TypedProp<Boolean> prop) {
        // A null value counts as false instead of failing.
        final Boolean b = get(prop);
        return b != null && b.booleanValue();
    }

    public static double getDouble(TypedProp<Double> prop) {
        // Unboxes directly, unlike getBoolean, so a null value throws NullPointerException here.
        return get(prop).doubleValue();
    }

    public static long getLong(TypedProp<Long> prop) {
        return get(prop).longValue();
    }

    public static String getString(TypedProp<String> prop) {
        return get(prop);
    }

    /** The stored number taken in the given unit. */
    public static UnitDouble getUnitDouble(TypedProp<Double> prop, Unit unit) {
        // Pairs the stored number with the given unit. For example, BACKUP_AUTOSAVE_INTERVAL's
        // 10.0 with a minute unit gives 10 minutes.
        return new UnitDouble(getDouble(prop), unit);
    }

    static File getFile() {
        // Uses APPDATA when that variable is set, else the user's home directory. The result is
        // <dir>/<APP_NAME>/<APP_NAME>.props.
        String dir = System.getenv("APPDATA");
        if (dir == null) {
            dir = System.getProperty("user.home");
        }
        return new File(new File(dir, APP_NAME), APP_NAME + ".props");
    }

    /** Reads the preferences file; a missing or unreadable file gives the defaults. */
    static TeciProps read() throws IOException {
        final TeciProps prefs = new TeciProps();
        final File file = getFile();
        // A missing file or directory is not an error and gives the empty set. A file that exists
        // but fails to read throws IOException.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                prefs.load(in);
            }
        }
        return prefs;
    }

    private static TeciProps load() {
        TeciProps prefs;
        try {
            prefs = read();
        } catch (IOException e) {
            prefs = new TeciProps();
        }
        final int ver = prefs.get(VERSION_PROP);
        // Out-of-range numbers fall back to the first version. For example, a stored 2 gives
        // VER_0002, while 7 or -1 gives VER_0000, since only four constants exist.
        s_loadedVersion = ver >= 0 && ver < Version.values().length ? Version.values()[ver] : Version.VER_0000;
        return prefs;
    }

    /** Writes the preferences in use to the preferences file, with the latest version. */
    public static synchronized void save() throws IOException {
        // With an alternate installed, this writes the alternate's contents into the preferences
        // file.
        final TeciProps prefs = instance();
        // The version is stamped into the in-memory set as well, so it stays part of instance()
        // after saving.
        prefs.set(VERSION_PROP, Version.latest().ordinal());
        final File file = getFile();
        // Creates <dir>/<APP_NAME> on the first save. The return value is ignored; if the
        // directory is missing, the failure shows up as a FileNotFoundException from the stream
        // below.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Passes the Version enum's class name as the header text for the stored file.
            prefs.store(out, Version.class.getName());
        }
    }
}
