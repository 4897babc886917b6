package merlin.util;

import java.util.function.Predicate;

import merlin.Intl;

/**
 * Rejects tags starting with the reserved prefix "pf_".
 */
final class RejectReservedForFutureUse implements Predicate<String>
{
	@Override
	public boolean test(final String t)
	{
		// True means allowed. parse lowercases tags first, so "PF_x" is rejected too.
		return !t.startsWith("pf_");
	}
	
	@Override
	public String toString()
	{
		return String.format(Intl.intl("Tags must not start with \"%s\"."), "pf_");
	}
}
