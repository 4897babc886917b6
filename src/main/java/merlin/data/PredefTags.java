/*
 * Enumerates predefined tags, each with a name, a description that defaults to the name, and a
 * flag for inclusion when unused; NAMES collects the names in declaration order.
 */
package merlin.data;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum PredefTags
{
	SAFE("safe", false), LAST_GOAL_STARTED("last_goal_started", "Last goal started", true);

	public final String name;
	public final String desc;
	public final boolean includeIfUnused;
	PredefTags(String name, boolean sup)
	{
		this(name, name, sup);
	}
	PredefTags(String name, String _desc, boolean sup)
	{
		this.name = name;
		desc = _desc;
		includeIfUnused = sup;
	}

	public static final Set<String> NAMES = Stream.of(values()).map(t->t.name).collect(Collectors.toCollection(LinkedHashSet::new));
}
