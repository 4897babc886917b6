/*
 * Lists the built-in tags, each with a name, a supplier that builds a new Tag flagged PREDEFINED,
 * and whether it marks the agent as completed.
 */
package inferno.data2;

import java.util.EnumSet;
import java.util.function.Supplier;

public enum PredefTag {
	FINISHED("finished", false),
	EXITED("exited", true),
	REPORT_REFUGE_REACHED("report_refuge_reached", true),
	REPORT_WAITING_UNTIL_END("report_wait_until_end", true),
	REMOVED("removed", true);

	public final String name;
	public final Supplier<Tag> newTag;
	public final boolean isCompleted;

	/**
	 * The label defaults to the name.
	 */
	PredefTag(final String name, final boolean isCompleted) {
		this(name, name, isCompleted);
	}

	PredefTag(final String name, final String label, final boolean isCompleted) {
		this(name, () -> new Tag(name, label, EnumSet.of(Tag$Options.PREDEFINED)), isCompleted);
	}

	PredefTag(final String name, final Supplier<Tag> newTag, final boolean isCompleted) {
		this.name = name;
		this.newTag = newTag;
		this.isCompleted = isCompleted;
	}

	/**
	 * A tag matches only if it is predefined and has this name, so a user tag of the same name
	 * does not.
	 */
	public boolean is(final Tag tag) {
		return tag.isPredefined() && tag.name.equals(name);
	}
}
