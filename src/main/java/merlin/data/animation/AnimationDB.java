package merlin.data.animation;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.io.CompareFiles;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theTimer;

/**
 * This class maintains an in memory database of animations. When a new Animation
 * is added, its data is copied over and saved to disk in a uniform structure.
 */
public class AnimationDB extends Composite<Animation> {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(AnimationDB.class.getName());
	
	public static final String ANIM_DIR_NAME="models/anims";
	public static final String CLIP_DIR_NAME="clips";
	public static final String MESH_DIR_NAME="meshes";
	
	private static final String INFO_EXTN="json";

	/**
	 * Transient and final, so it is null after deserialization as well as after the name-only
	 * constructor; every directory getter dereferences it.
	 */
	private final transient @SkipDep File d_dataDir;

	/**
	 * Initializes the AnimationDB with no data directory. 
	 */
	public AnimationDB(String name) {
		this(null, name);
	}

	/**
	 * Initializes an AnimationDB with the given data directory.
	 */
	public AnimationDB(final File dataDir, String name) {
		super(name);
		this.d_dataDir = dataDir; 
	}
	
	/**
	 * Returns the absolute path for the animation directory.
	 * It also creates the directory if it does not exist. 
	 */
	public Path getAnimDir() {
		// A plain file at this path is deleted first because createDirectories would fail on it.
		// Errors are only logged, and the path is returned even if the directory could not be
		// made.
		Path animDir = d_dataDir.toPath().resolve(ANIM_DIR_NAME);
		try {
			if (!Files.isDirectory(animDir)){
				Files.deleteIfExists(animDir);
				Files.createDirectories(animDir);
			}
		} catch (IOException e) {
			TeciLogging.log(LOGGER, String.format("Error creating anim dir: %s", animDir), e);
		}
		return animDir;
	}
	
	public Path getClipDir() {
		// createDirectory is enough here because getAnimDir has already created the parent.
		Path clipDir = getAnimDir().resolve(CLIP_DIR_NAME);
		try {
			if (!Files.isDirectory(clipDir)){
				Files.deleteIfExists(clipDir);
				Files.createDirectory(clipDir);
			}
		} catch (IOException e) {
			TeciLogging.log(LOGGER, String.format("Error creating clip dir: %s", clipDir), e);
		}
		return clipDir;
	}
	
	public Path getMeshDir() {
		Path meshDir = getAnimDir().resolve(MESH_DIR_NAME);
		try {
			if (!Files.isDirectory(meshDir)){
				Files.deleteIfExists(meshDir);
				Files.createDirectory(meshDir);
			}
		} catch (IOException e) {
			TeciLogging.log(LOGGER, String.format("Error creating mesh dir: %s", meshDir), e);
		}
		return meshDir;
	}
	
	private File getDBInfoFile(Animation a) {
		// The info file is keyed by the animation name, so renaming an animation changes which
		// file is read and written.
		return getAnimDir().resolve(a.getName() + "." + INFO_EXTN).toFile();
	}
	
	/**
	 * Scans the animation directory and adds the found json files to 
	 * the in-memory database.
	 */
	public void scan() {
		LOGGER.log(Level.INFO, "Scanning animations...");
		theTimer timer = new theTimer();
		File[] files = getAnimDir().toFile().listFiles(getPropFilenameFilter());
		if (files != null) {
			for (File file : files) {
				// Each file is loaded on its own and every Throwable is logged, so one unreadable
				// file does not stop the scan.
				try {
					Animation a = loadFromDB(file);
					// No processing is done, so scanned animations keep their names and their
					// files stay in place.
					if (a.getType() != AnimType.PIVOT) // Filter out pivots.
						add(a, false); // Files already exist so don't copy them.
				} catch (Throwable t) { TeciLogging.log(LOGGER, t); }
			}
		}
		LOGGER.log(Level.INFO, String.format("done (%g sec)%n", timer.curr()));
	}
	
	public static FilenameFilter getPropFilenameFilter() {
		final ExampleFileFilter filter = new ExampleFileFilter(INFO_EXTN);
		return (dir, name) -> {
			File file = new File(dir, name); // TODO: Bad form to have new File created here.
			// Only regular files pass, so a directory whose name ends in the json extension is
			// skipped.
			return file.isFile() && filter.accept(file);
		};
	}
	
	public Animation loadFromDB(File file) throws IOException {
		Animation a = null;
		// Returns null for a missing path or a non-file.
		if (file.exists() && file.isFile()) {
			a = JsonAnimationParser.parseAnimationFile(file);
			// Normalize clip paths against the anim directory.
			Path mdlPath = getAnimDir();
			for (AAnimationClip clip : a.getClips()) {
				// Stored paths become absolute and normalized against the anim dir; null or empty
				// paths become empty.
				clip.setPath(getNormalizedPath(mdlPath, clip.getPath()).toString());
				clip.setRetargetSource(getNormalizedPath(mdlPath, clip.getRetargetSource()).toString());
			}
		}
		return a;
	}
	
	public void saveToDB(Animation a, boolean copyFiles) throws IOException {
		// The rename must happen before getDBInfoFile, so the info file is named after the final
		// name.
		if (copyFiles)
			a.setName(getAvailableAnimationName(a));
		
		// Remove old files that are no longer referenced.
		File fInfo = getDBInfoFile(a);
		Path mdlPath = getAnimDir();
		try {
			if (fInfo.exists() && fInfo.isFile()) {
				Animation curAnim = loadFromDB(fInfo);
				Set<Path> oldFiles = curAnim.getClips().stream()
						.flatMap(clip -> Stream.of(getNormalizedPath(mdlPath, clip.getPath()), getNormalizedPath(mdlPath, clip.getRetargetSource())))
						.collect(Collectors.toSet());
				// With no exclusion, the in-memory clips of a still protect their files. add puts
				// a into the members before this runs.
				deleteIfDereferenced(oldFiles, null);
			}
		} catch (Exception ex) { TeciLogging.log(LOGGER, String.format("Error loading old anim file: %s" , fInfo), ex); }
		
		Set<Path> clipPaths = a.getClips().stream().map(clip -> getNormalizedPath(mdlPath, clip.getPath())).collect(Collectors.toSet());
		Set<Path> meshPaths = a.getClips().stream().map(clip -> getNormalizedPath(mdlPath, clip.getRetargetSource())).collect(Collectors.toSet());
		Map<Path, Path> newClipPaths = copyToDirectory(getClipDir(), mdlPath, clipPaths);
		Map<Path, Path> newMeshPaths = copyToDirectory(getMeshDir(), mdlPath, meshPaths);
		for (AAnimationClip clip : a.getClips()) {
			// Values are relative to the anim dir where copyToDirectory relativized them; paths
			// with no entry are written as empty.
			clip.setPath(newClipPaths.getOrDefault(getNormalizedPath(mdlPath, clip.getPath()), Paths.get("")).toString());
			clip.setRetargetSource(newMeshPaths.getOrDefault(getNormalizedPath(mdlPath, clip.getRetargetSource()), Paths.get("")).toString());
		}
		
		// Write new file.
		JsonAnimationWriter.writeAnimationFile(a, fInfo);
		
		// Update paths for use in current animation.
		for (AAnimationClip clip : a.getClips()) {
			// Paths go back to absolute normalized form for in-memory use, which is the form
			// deleteIfDereferenced compares against.
			clip.setPath(getNormalizedPath(mdlPath, clip.getPath()).toString());
			clip.setRetargetSource(getNormalizedPath(mdlPath, clip.getRetargetSource()).toString());
		}
	}
	
	public void removeFromDB(Animation a) throws IOException {
		Path mdlPath = getAnimDir();
		Set<Path> oldFiles = a.getClips().stream()
				.flatMap(clip -> Stream.of(getNormalizedPath(mdlPath, clip.getPath()), getNormalizedPath(mdlPath, clip.getRetargetSource())))
				.collect(Collectors.toSet());
		// a is excluded, so its own references do not keep its files alive.
		deleteIfDereferenced(oldFiles, a);
		// A missing or undeletable info file raises IOException after the clip files have already
		// been handled.
		if (!getDBInfoFile(a).delete())
			throw new IOException();
	}
	
	/**
	 * Ensures that the specified filePaths are copied to the targetDir directory.
	 * Specified filePaths are relative to relDir.
	 *    (1) If any filePath is already in targetDir, then it is unchanged.
	 *    (2) If any filePath exists with the same name and content in targetDir, then it is references that existing file.
	 *    (3) If any filepath exists with no conflicts in targetDir, then it is copied there.
	 *    (4) If any filepath can't be stored in targetDir with its current name, then it generates a reasonable unique filename. 
	 * @param targetDir The directory the files should reside in.
	 * @param relDir The directory the filePaths are relative to.
	 * @param filePaths The list of filepaths to copy as needed.
	 * @return A map that converts the given filePaths to their final location.
	 * @throws IOException
	 */
	private static Map<Path, Path> copyToDirectory(Path targetDir, Path relDir, Collection<Path> filePaths) throws IOException {
		Map<Path, Path> map = new HashMap<>();
		for (Path filePath : filePaths) {
			if (filePath == null || filePath.toString().isEmpty()) { continue; }
			// filePath is expected to be absolute with an existing parent; isSameFile throws
			// IOException when either path does not exist.
			if (Files.isSameFile(filePath.getParent(), targetDir)) {
				map.put(filePath, relDir.relativize(filePath));
			} else {
				Path targetPath = targetDir.resolve(filePath.getFileName());
				if (!Files.exists(targetPath) || !CompareFiles.equalsFiles(targetPath, filePath)) {
					// A name clash with different content gets a generated filename from
					// FilenameManager. Files.copy without options fails if that target already
					// exists.
					targetPath = targetDir.resolve(FilenameManager.getAvailableFilename(targetDir, filePath.getFileName().toString(), "untitled"));
					Files.copy(filePath, targetPath);
					map.put(filePath, relDir.relativize(targetPath));
				} else {
					map.put(filePath, targetDir.resolve(filePath.getFileName()));
				}
			}
		}
		return map;
	}
	
	/**
	 * Scans the current animations for references to the given list of filePaths.
	 * Any filePaths that are no longer referenced are deleted.
	 * @param filePaths The file paths to check.
	 * @param except That animation to exclude from the usability check.
	 * @throws IOException
	 */
	private void deleteIfDereferenced(Collection<Path> filePaths, Animation except) throws IOException {
		Path mdlPath = getAnimDir();
		Set<Path> selFiles = new HashSet<>(filePaths);
		for (final Animation a : getMembers(Animation.class)) {
			if (Objects.equals(a, except)) { continue; } // Skip the animation in question.
			for (AAnimationClip clip : a.getClips()) {
				// Paths match only by Path equality, so both sides must come from
				// getNormalizedPath.
				selFiles.remove(getNormalizedPath(mdlPath, clip.getPath()));
				selFiles.remove(getNormalizedPath(mdlPath, clip.getRetargetSource()));
			}
		}
		for (Path filePath : selFiles) { // Delete all the file paths that are not used anymore.
			if (filePath == null || filePath.toString().isEmpty()) { continue; }
			Files.deleteIfExists(filePath);
		}
	}
	
	private static Path getNormalizedPath(Path refPath, String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return Paths.get("");
		} else {
			Path p2 = Paths.get(filePath);
			if (p2.isAbsolute()) {
				return p2.toAbsolutePath().normalize();
			} else {
				// Example: ref /d/models/anims and "clips/../meshes/m.fbx" give
				// /d/models/anims/meshes/m.fbx.
				return refPath.resolve(p2).toAbsolutePath().normalize();
			}
		}
	}
	
	/**
	 * Generates an animation name not used by other members or existing info files.
	 */
	private String getAvailableAnimationName(Animation newAnim) {
		// newAnim is left out by identity, so its own current name is not counted against it.
		Set<String> fnames = getMembers(Animation.class).stream()
				.filter(a -> a != newAnim)
				.map(NamedMerlinObj::getName)
				.collect(Collectors.toSet());
		final Path fileDir = getAnimDir();
		Predicate<String> p = s -> {
			// An existing info file also marks a name as taken, even one that belongs to newAnim.
			return !fnames.contains(s) && Files.notExists(fileDir.resolve(s + "." + INFO_EXTN));
		};
		return FilenameManager.splitFilename(
				FilenameManager.getAvailableFilename(newAnim.getName(), p, "untitled"))[0];
	}

	/**
	 * Members are not serialized.
	 */
	@Override
	protected boolean getSerializeMembersEnabled() { return false; }
	
	private void writeObject(ObjectOutputStream os) throws IOException {
		os.defaultWriteObject();
	}

	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.defaultReadObject();
	}
	
	/**
	 * Resets the results ids and adds the animations of the input
	 * animation database.
	 */
	public void loadFrom(AnimationDB animationDB) {
		reset();
		setResultsId(animationDB.getResultsId());
		addAll(animationDB.getMembers(Animation.class));
	}

	@Override
	public void reset() {
		pauseUpdates();
		generateResultsIds();
		resumeUpdates();
	}
	
	/**
	 * Adds the element if it is an Animation, copying its resources to the database.
	 */
	@Override
	public void add(ICompElement elem) {
		if (!(elem instanceof Animation)) { return; }
		try {
			// Any IOException is only logged; the animation stays a member because super.add runs
			// before saving.
			add((Animation) elem, true);
		} catch (IOException e) {
			TeciLogging.log(LOGGER, e);
		}
	}
	
	/**
	 * Adds and animation to the db, optionally copying data to the database's directory.
	 * @param a Animation to add.
	 * @param needsProcessing If true, animation clips and names are checked and resources are copied to the data directory.
	 * @throws IOException
	 */
	public void add(Animation a, boolean needsProcessing) throws IOException {
		if (a == null) { return; }
		// The animation joins the members before saveToDB, so the reference check there sees it.
		super.add(a);
		if (needsProcessing) {
			saveToDB(a, true);
		}
	}

	@Override
	public boolean remove(ICompElement elem) {
		if (!(elem instanceof Animation)) { return false; }
		Animation anim = (Animation) elem;
		return remove(anim, true);
	}
	
	/**
	 * Removes an animation from the db and optionally deletes associated resources.
	 * @param a Animation to remove.
	 * @param needsDereferencedProcessing If true, the animation clips are checked for dereferencing and cleaned if necessary.
	 */
	public boolean remove(Animation a, boolean needsDereferencedProcessing) {
		pauseUpdates();
		try {
			// The animation leaves the members before its files are removed. If removeFromDB
			// fails, this returns false even though the animation is already gone.
			if (!super.remove(a))
				return false;
			if (needsDereferencedProcessing)
				removeFromDB(a);
		} catch (IOException e) {
			TeciLogging.log(LOGGER, String.format("Error removing animation: %s", (a != null) ? a.getName() : "null"), e);
			return false;
		} finally {
			resumeUpdates();
		}
		return true;
	}
	
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Animation.class);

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
