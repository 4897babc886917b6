/*
 * Each file kind pairs a name suffix with a default extension. SessionMediator.Filenames joins the
 * host's root name, the suffix and the extension; e.g. root Model with SCREENSHOT gives
 * Model_screenshot before formatting, then .png.
 */
package results.api;

/**
 * Kinds of files the results windows write. Each kind has its own default name (the root name
 * plus the suffix) and extension, and remembers its own last folder.
 */
public enum FileType {
	/** A movie made from a time range of the results. */
	MOVIE("_movie", "wmv"),
	/** A video recorded while the results play. */
	LIVEVIDEO("_video", "wmv"),
	/** An image of the current view. */
	SCREENSHOT("_screenshot", "png");
	
	public final String suffix;
	/** The default extension, without the '.'. */
	public final String ext;
	
	FileType(String suffix, String ext) {
		this.suffix = suffix;
		this.ext = ext;
	}
}
