package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.imageio.ImageIO;

import thunderheadeng.gui.Application;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

/**
 * This class provides a standard means of identifying various resources used as avatars within the the application.
 * For example, converts file paths to the various resources so that independent data supporting identifying a resource can be independent
 * of actual file location.
 */
public class ResourceAvatar implements Serializable, IAvatar {
	static final long serialVersionUID = 1L;
	/** A default model preview image */
	public static final Image EMPTY_PREVIEW_IMAGE = new BufferedImage(100, 200, BufferedImage.TYPE_INT_ARGB);
	/** The directory of models packaged with the application (once initialized, not changed for the lifetime of the application) */
	private static File s_avatarDir = null;
	/** The directory of user defined models for this application. */
	private static File s_localAvatarDir = null;
	/** The directory of models stored in the shared program data directory. */
	private static File s_pgmDataAvatarDir = null;
	/** The path of this instance (relative or full) to a valid resource. */
	public final String path;
	/**
	 * A cached version of the name. <tt>null</tt> if the value has not been determined. Do not access directly, instead call
	 * {@link #getName()}.
	 * <p>
	 * This field can be set only once the name value is needed to determine equality/hash values.
	 * </p>
	 */
	private transient String cachedName;
	/**
	 * A cached version of the file. <tt>null</tt> if the value has not been determined. Do not access directly, instead call
	 * {@link #getCanonicalFile()};
	 * This field can be used to make sure path still corresponds to a
	 * valid file if it is relative, or has been canonicalized if it is absolute.
	 */
	private transient File d_canonicalFile;
	
	/** @return the default directory for models that come packaged with the application */
	static synchronized File getAppAvatarDir() {
		// Resolved once and then cached for the rest of the run. The first resource directory
		// whose "models" subtree holds any .bea file at any depth wins.
		if (s_avatarDir == null) {
			String modelDir = Application.getApp().getInstallDir();
			FileSystem fs = FileSystems.getDefault();
			PathMatcher candidateModelMatcher = fs.getPathMatcher("glob:**.bea");
			for (String resourceDir : (Iterable<String>) Application.getApp().getResourcePaths().getDirs()) {
				Path candidatePath = fs.getPath(modelDir, resourceDir, "models");
				try {
					if (Files.find(candidatePath, Integer.MAX_VALUE, (p, a) -> candidateModelMatcher.matches(p),
							FileVisitOption.FOLLOW_LINKS).findAny().isPresent()) {
						s_avatarDir = candidatePath.toAbsolutePath().toFile();
						break;
					}
				} catch (NoSuchFileException nfe) {
					continue;
				} catch (Throwable t) {
					t.printStackTrace();
					continue;
				}
			}
			// Used when no candidate held a .bea file. This directory is not checked for
			// existence.
			if (s_avatarDir == null) {
				s_avatarDir = new File(Application.getApp().getInstallDir(), "lib/models/");
			}
		}
		return s_avatarDir;
	}

	/** @return the directory for model data associated with the local user account */
	private static synchronized File getUserAvatarDir() {
		if (s_localAvatarDir == null) {
			s_localAvatarDir = new File(Application.getApp().getAppDataDir(), "models");
		}
		return s_localAvatarDir;
	}

	/** @return the directory for model data stored in the shared program data directory */
	private static synchronized File getGlobalAvatarDir() {
		if (s_pgmDataAvatarDir == null) {
			s_pgmDataAvatarDir = new File(Application.getApp().getProgramDataDir(), "models");
		}
		return s_pgmDataAvatarDir;
	}

	/**
	 * Determine all directories that may contain models for this application.
	 * 
	 * @param onlyUser if <tt>true</tt>, only user directories are queried. If <tt>false</tt>, packaged and user directories are queried.
	 * @param type the supposed type of avatars found in the directories (ex vehicle v. occupant). If non-<tt>null</tt>, the relevant subdirectory is
	 * appended to the bases.
	 * @return list of directories that should be queried as containing model data
	 */
	public static List<File> getAvatarDirs(boolean onlyUser, ResourceAvatar.Type type) {
		// The order sets lookup precedence in getCanonicalFile: packaged, then user, then program
		// data. Passing onlyUser leaves out the packaged directory.
		List<File> retval = new ArrayList<>(onlyUser
				? Arrays.asList(getUserAvatarDir(), getGlobalAvatarDir())
				: Arrays.asList(getAppAvatarDir(), getUserAvatarDir(), getGlobalAvatarDir()));
		if (type != null) {
			for (int ii = 0; ii < retval.size(); ii++) {
				// Each base gets the type's subdirectory appended. For example, VEHICLE turns
				// ".../models" into ".../models/props".
				retval.set(ii, new File(retval.get(ii), type.dir));
			}
		}
		return retval;
	}

	/**
	 * Create a new instance based on the given resource path.
	 * 
	 * @param resourcePath the path to an existing vehicle. It may be relative or actual.
	 */
	public ResourceAvatar(String resourcePath) {
		// Normalizes separators and strips leading slashes so that equal resources compare equal.
		// For example "\\props\\car\\car.bea" and "/props/car/car.bea" both become
		// "props/car/car.bea".
		String realPath = resourcePath.replace('\\', '/');
		while (realPath.startsWith("/"))
			realPath = realPath.substring(1, realPath.length());
		this.path = realPath;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ResourceAvatar other = (ResourceAvatar) obj;
		// Equality needs both the normalized path and the name. The name comes only from the path,
		// so equal paths also give equal names, and hashCode stays consistent with this.
		return this.path.equals(other.path) && this.getName().equals(other.getName());
	}

	@Override
	public int hashCode() {
		return 0xe342ab ^ Objects.hash(path, getName());
	}

	/**
	 * Provide the absolute and canonical path to this file
	 * 
	 * @return a file representing the canonical and absolute path of the current file
	 */
	private synchronized File getCanonicalFile() {
		// Computed once per instance and never refreshed, so later moves of files are not seen. It
		// is transient, so it is recomputed after deserialization.
		if (d_canonicalFile == null) {
			// Create a new function that walks through the directories until an actual file is found that works given the current path
			// If none of the actual files work, return an actual file if it was found
			// If no actual files were found, instead just try to resolve the relative filename relative to the app's main resource path directory
			d_canonicalFile = ((Supplier<File>) () -> {
				File backupFile = null;
				for (File testDir : getAvatarDirs(false, null)) {
					File testFile = FilenameManager.resolveFile(testDir, path, false);
					// The first existing match is returned canonicalized. If canonicalizing fails,
					// later directories are still tried, and the first existing file is kept as
					// the fallback.
					if (testFile.exists()) {
						if (backupFile == null) {
							backupFile = testFile;
						}
						try {
							return testFile.getCanonicalFile();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
				if (backupFile != null) {
					return backupFile;
				}
				// None of the directories holds the file. The result is resolved against the
				// packaged directory and may not exist.
				return FilenameManager.resolveFile(getAppAvatarDir(), path, false);
			}).get();
		}
		return d_canonicalFile;
	}

	/**
	 * Get the name of the current avatar.
	 * 
	 * @return the name of a vehicle
	 */
	@Override
	public synchronized String getName() {
		if (cachedName == null) {
			// Only the last path segment is used. Avatars in different folders can share a name,
			// but equality still tells them apart by path.
			cachedName = FilenameManager.splitFilename(new File(path).getName())[0];
		}
		return cachedName;
	}

	/**
	 * @return an image for the avatar. If it cannot be determined, an {@link #EMPTY_PREVIEW_IMAGE} will be returned
	 */
	@Override
	public Image getPreviewImage() {
		return get3dModelPreviewImage(getCanonicalFile().getAbsolutePath());
	}

	@Override
	public String toString() {
		return String.format("ResourceAvatar: %s", path);
	}

	/** A cache of model previews */
	private static Map<String, Image> PREVIEW_CACHE = new Hashtable<>();

	/**
	 * Get the preview image of a 3D model.
	 * 
	 * @param modelPath the path to a 3D model or its preview image
	 * @return the corresponding model preview image if it exists. Otherwise, an {@link #EMPTY_PREVIEW_IMAGE}
	 */
	private static Image get3dModelPreviewImage(String modelPath) {
		// The whole load runs under the cache lock, so concurrent loads are serialized. A failed
		// or missing preview is cached as EMPTY_PREVIEW_IMAGE and is never retried.
		synchronized (PREVIEW_CACHE) {
			if (!PREVIEW_CACHE.containsKey(modelPath)) {
				// first time this file has been accessed, so load and cache its preview
				Image img = ((Supplier<Image>) (() -> {
					try {
						BufferedImage retval = ImageIO.read(getPreviewFile(new File(modelPath)));
						if (retval != null) {
							return retval;
						}
						// ImageIO.read returns null when no registered reader accepts the file.
						return EMPTY_PREVIEW_IMAGE;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						return EMPTY_PREVIEW_IMAGE;
					}
				})).get();
				PREVIEW_CACHE.put(modelPath, img);
			}
			return PREVIEW_CACHE.get(modelPath);
		}
	}

	/**
	 * This returns the file for the preview image built on the location of the given file (idealy the model file that it is a preview for)/
	 * 
	 * @param modelFile is the path to the file that would represent the 3D model in question
	 * @return the preview image file next to the 3D model put in
	 */
	private static File getPreviewFile(File modelFile) {
		// Every model in one folder shares the same "preview.png".
		return new File(modelFile.getParentFile(), "preview.png");
	}
	
	private static String []AVATAR_EXTENSIONS = {".bea", ".json"};

	/**
	 * Determine whether the given folder holds a valid 3D model.
	 * 
	 * @param modelDir the folder that MIGHT be a model.
	 * @return the fully relative model file if it is a valid 3D model, or <tt>null</tt> if it not a valid 3D model
	 */
	private static ResourceAvatar getValidAvatar(File modelDir) {
		// A folder counts as a model only if it holds a file named after the folder plus an
		// extension, with a preview beside it. For example, "car/car.bea" plus "car/preview.png".
		String mainPath = new File(modelDir, modelDir.getName()).getAbsolutePath();
		Function<File, File> rootDirFunc = (File avatarFile) -> {
			for (File modelRootDir : getAvatarDirs(false, null)) {
				if (FilenameManager.isAncestor(modelRootDir, avatarFile)) {
					return modelRootDir;
				}
			}
			// Files outside every root are made relative to the packaged directory.
			return getAppAvatarDir();
		};	
		// Extensions are tried in order, so ".bea" takes precedence over ".json" in the same
		// folder.
		for (String extension : AVATAR_EXTENSIONS) {
			File modelFile = new File(mainPath + extension);
			if (modelFile.exists() && getPreviewFile(modelFile).exists()) {
				File modelRootDir = rootDirFunc.apply(modelFile);
				return new ResourceAvatar(FilenameManager.getRelativeFilename(modelRootDir, modelFile, false));
			}
		}
		return null;
	}

	/**
	 * Identify all of the valid top-level directories within the collection of files.
	 * 
	 * @param modelDirs a collection of the root directories of vehicle models
	 * @return the complete collection of top-level vehicles within that directory
	 */
	public static Collection<ResourceAvatar> getValidAvatars(Collection<File> modelDirs) {
		Collection<ResourceAvatar> retval = new ArrayList<>();
		for (File modelDir : modelDirs) {
			retval.addAll(getValidAvatars(modelDir));
		}
		return retval;
	}

	/**
	 * Identify all of the valid top-level directories within the given <tt>directory</tt>.
	 * 
	 * @param file a directory (or new directory object) of vehicle models
	 * @return the complete collection of top-level vehicles within that directory
	 */
	public static Collection<ResourceAvatar> getValidAvatars(File file) {
		try {
			List<File> kids = new ArrayList<>();
			// listFiles returns null for a non-directory or on an I/O error. Either case is
			// treated as empty. Only immediate subdirectories are examined.
			for (File kid : Objects.requireNonNullElse(file.listFiles(), new File[] {})) {
				if (kid.isDirectory()) {
					kids.add(kid);
				}
			}

			Collection<ResourceAvatar> retval = new ArrayList<>();
			for (File kid : kids) {
				ResourceAvatar avatar = getValidAvatar(kid);
				if (avatar != null) {
					retval.add(avatar);
				}
			}
			return retval;
		} catch (Exception e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * Avatar type options.
	 */
	public enum Type {
		/** A wheeled vehicle on the road network */
		VEHICLE("props", "wagon_wheel_silhouette.png", FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_OBJ,
				FileFilters.EXT_FILTER_DAE),
		/** An occupant standing outside of or seated within a vehicle. */
		OCCUPANT("md5", "silhouette.png", FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_DAE,
				FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_GLB);
		
		/** The parent relative directory. */
		String dir;
		/** The default resource path to the default preview image to show */
		File defPreviewImg;
		/** The appropriate file filters for this type of avatar */
		ExtensionFilter[] fileFilters;

		/**
		 * Advanced enum constructor.
		 * 
		 * @param dir the parent relative directory.
		 * @param previewName the name of the default preview image within the Avatar image dir
		 * @param fileFilters the {@link ExtensionFilter}s that are appropriate for loading new avatars
		 */
		Type(String dir, String previewName, ExtensionFilter... fileFilters) {
			this.dir = dir;
			this.fileFilters = fileFilters;
			// Initializing Type triggers the install-directory search, so Application.getApp()
			// must already be available. The default preview path is not checked for existence.
			File imageParentDir = new File(ResourceAvatar.getAppAvatarDir(), "images");
			File potentialPreviewImg = new File(imageParentDir, previewName);
			this.defPreviewImg = potentialPreviewImg;
		}
	};
}
