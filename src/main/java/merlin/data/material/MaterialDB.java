/*
 * Keeps a model's materials, split into global ones backed by XML files in a materials folder
 * under the library directory and local ones that live only in the model. An identity set marks
 * which members are global: scan and importToDB add to it, remove takes out what it deletes, and
 * reset and loadFrom replace only local members. Every file operation goes through getMatDir and
 * getFileName, so all of them do nothing when there is no library directory.
 */
package merlin.data.material;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.FileChooser.ExtensionFilter;

import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.TypeFilter;

/**
 * The materials of a model. Materials found in the material library on disk (see
 * {@link #scan()}, or stored there by {@link #importToDB}) are global: they are available to
 * every model and are kept in sync with their files. All other materials are local to the model.
 */
public class MaterialDB extends Composite<Material> {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(MaterialDB.class.getName());

	public static final String MAT_DIR_NAME = "materials";
	private static final String MAT_EXTN = "xml";

	/** The directory holding the material library; null if there is none. Not saved with the model. */
	private final transient @SkipDep File d_libDir;
	/** The materials that came from the library. Not saved with the model. */
	private transient Set<Material> d_global = new IdentityHashSet<>();

	/**
	 * Initializes the MaterialDB with no library.
	 */
	public MaterialDB(String name) {
		this(null, name);
	}

	/**
	 * Initializes a MaterialDB with the library in the given directory, and reads the library.
	 */
	public MaterialDB(final File libDir, String name) {
		super(name);
		d_libDir = libDir;
		scan();
	}

	/**
	 * All access to the global set goes through here so a deserialized database gets a fresh empty
	 * set; membership is by identity, so an equal copy of a library material counts as local.
	 */
	private Set<Material> global() {
		// null after deserialization
		if (d_global == null) d_global = new IdentityHashSet<>();
		return d_global;
	}

	/** Returns the directory of the material library, or null if there is none. */
	public File getMatDir() {
		// d_libDir is transient, so a deserialized database has no library and every file
		// operation is skipped.
		if (d_libDir == null) return null;
		final File dir = new File(d_libDir, MAT_DIR_NAME);
		// The folder is created on demand; if that fails the path is still returned, and callers
		// find no files in it.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			LOGGER.log(Level.WARNING, String.format("Error creating material dir: %s", dir));
		}
		return dir;
	}

	/**
	 * Reads the material library and adds its materials as global members.
	 */
	public void scan() {
		final File dir = getMatDir();
		if (dir == null) return;
		// Matches names ending in .xml in any letter case and excludes subdirectories that have
		// that ending.
		final FilenameFilter filter = (d, name) -> name.toLowerCase().endsWith("." + MAT_EXTN) && new File(d, name).isFile();
		final String[] files = dir.list(filter);
		// list returns null when the folder is missing or can't be read.
		if (files == null) return;
		for (final String file : files) {
			// one unreadable file does not stop the scan
			try {
				final Material m = Material.load(dir, file);
				global().add(m);
				// Added through Composite's add after being marked global.
				super.add(m);
			}
			catch (final Throwable t) {
				LOGGER.log(Level.WARNING, String.format("Error reading material: %s", file), t);
			}
		}
	}

	/** Returns true if the material is stored only in the model, not in the library. */
	public boolean isLocal(Material m) {
		return !global().contains(m);
	}

	/** Returns true if the material is part of the library, so that deleting it deletes its file. */
	public boolean isPermanent(Material m) {
		return global().contains(m);
	}

	private static String getFileName(Material m) {
		// Every file operation derives the name here, from the material name with the xml
		// extension, so save, rewrite and delete address the same file.
		return FilenameManager.splitFilename(m.getName() + ".")[0] + "." + MAT_EXTN;
	}

	/**
	 * Stores the material in the library, making it global.
	 */
	public void importToDB(Material m) throws IOException {
		final File dir = getMatDir();
		if (dir == null) return;
		// importToDB itself does not add m as a member of this database.
		m.save(dir, getFileName(m));
		global().add(m);
	}

	/**
	 * Rewrites the library file of a global material after it changed; local materials have no file.
	 */
	public void updateFile(Material m) throws IOException {
		if (!isPermanent(m)) return;
		final File dir = getMatDir();
		if (dir == null) return;
		m.save(dir, getFileName(m));
	}

	/**
	 * Removes a material, and if deleteFile is set and the material is global, its library file
	 * too (which can't be undone).
	 */
	public boolean remove(ICompElement elem, boolean deleteFile) {
		if (!(elem instanceof Material)) return false;
		final Material m = (Material)elem;
		// Updates are paused for the whole removal and resumed in finally, so they resume on every
		// early return.
		pauseUpdates();
		try {
			// A material that is not a member returns false before any file is touched.
			if (!super.remove(m)) return false;
			if (deleteFile && isPermanent(m)) {
				final File dir = getMatDir();
				if (dir != null) {
					final File f = new File(dir, getFileName(m));
					// A missing file is not an error; a file that exists but can't be deleted is
					// logged and returns false before m leaves the global set.
					if (f.isFile() && !f.delete()) {
						LOGGER.log(Level.WARNING, String.format("Error deleting material file: %s", f));
						return false;
					}
				}
				global().remove(m);
			}
		}
		finally {
			resumeUpdates();
		}
		return true;
	}

	/** Returns the filters of the image files that materials can be made from. */
	public ExtensionFilter[] getFileFilters() {
		return new ExtensionFilter[] {
			FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF, FileFilters.EXT_FILTER_JPEG_ALL,
			FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_TIFF, FileFilters.EXT_FILTER_TARGA };
	}

	/** Loads an image for use in a material; returns null if it can't be read. */
	public static IImage loadImage(String path) {
		try {
			// Any failure, errors included, is logged and turned into null.
			return ImageManager.getImage(path, 3, 0);
		}
		catch (final Throwable t) {
			LOGGER.log(Level.WARNING, String.format("Error reading image: %s", path), t);
			return null;
		}
	}

	/**
	 * Replaces the local materials with those of another database; global materials stay.
	 */
	public void loadFrom(MaterialDB db) {
		pauseUpdates();
		// reset drops the current local materials first; members already contained are then
		// skipped so nothing is added twice, and db's material objects are added themselves.
		reset();
		setResultsId(db.getResultsId());
		for (final Material m : db.getMembers(Material.class)) {
			if (!contains(m)) super.add(m);
		}
		resumeUpdates();
	}

	/** Removes the local materials, keeping the global ones. */
	@Override
	public void reset() {
		pauseUpdates();
		// Iterates over a copy because members are removed during the loop.
		for (final Material m : new ArrayList<>(getMembers(Material.class))) {
			if (isLocal(m)) super.remove(m);
		}
		generateResultsIds();
		resumeUpdates();
	}

	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(Material.class);

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// This composite has no subgroups.
		return null;
	}
}
