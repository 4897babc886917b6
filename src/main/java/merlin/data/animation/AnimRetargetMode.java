package merlin.data.animation;

import merlin.Intl;

/**
 * How an animation is retargeted to avatars: not at all, using the animation's own base pose,
 * or using the pose of another source.
 */
public enum AnimRetargetMode {
	NONE("none", Intl.intl("None")),
	SELF("self", Intl.intl("Self")),
	OTHER("other", Intl.intl("Other"));

	/** Name used in animation files. */
	public final String jsonName;
	public final String displayName;

	private AnimRetargetMode(String jsonName, String displayName) {
		this.jsonName = jsonName;
		this.displayName = displayName;
	}

	@Override
	public String toString() {
		return jsonName;
	}
}
