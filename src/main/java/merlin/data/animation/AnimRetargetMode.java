/*
 * Lists the retarget modes, each with a file name, a localized label and two flags: whether the
 * base pose comes from an external source, and whether the mode is one the editor does not set
 * itself. toString gives the file name.
 */
package merlin.data.animation;

import merlin.Intl;

/**
 * How an animation is retargeted to avatars: not at all, using the animation's own base pose,
 * or using the pose of another source.
 */
public enum AnimRetargetMode {
	/**
	 * NONE is the only mode flagged as manually created, and OTHER is the only one needing an
	 * external base pose.
	 */
	NONE("none", Intl.intl("None"), false, true),
	SELF("self", Intl.intl("Self"), false, false),
	OTHER("other", Intl.intl("Other"), true, false);

	/** Name used in animation files. */
	public final String jsonName;
	public final String displayName;
	/** True when the base pose comes from another source (the clip's retarget source). */
	public final boolean requiresExternalBasePoseSource;
	/**
	 * True for a mode that the editor never sets itself (it sets SELF or OTHER), so it can only come
	 * from a file written by hand.
	 */
	public final boolean manuallyCreated;

	private AnimRetargetMode(String jsonName, String displayName, boolean requiresExternalBasePoseSource,
			boolean manuallyCreated) {
		this.jsonName = jsonName;
		this.displayName = displayName;
		this.requiresExternalBasePoseSource = requiresExternalBasePoseSource;
		this.manuallyCreated = manuallyCreated;
	}

	@Override
	public String toString() {
		// Returns the file name, so reading a file back matches on jsonName.
		return jsonName;
	}
}
