package merlin.util;

import inferno.data2.PredefTag;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.PredefTags;

import thunderheadeng.util.Filters;

/**
 * Utility methods for manipulating tag name strings. A tag name string consists
 * of one or more tag names separated by spaces, commas and/or semi-colons.
 */
public class StringTagsUtil
{
	/**
	 * Returns predefined tags list. This list contains {@link PredefTags} and {@link PredefTag}.
	 */
	public static Set<String> getDefaultPredefTags()
	{
		return DEFAULT_PREDEF_TAGS;
	}
	
	/**
	 * Names from both enums are sorted ignoring case, and the LinkedHashSet keeps that order and
	 * drops duplicates. Every call returns this same set.
	 */
	private static final Set<String> DEFAULT_PREDEF_TAGS =
		Stream
			.concat
			(
				Stream.of(PredefTags.values()).map(t -> t.name),
				Stream.of(PredefTag.values()).map(t -> t.name)
			)
			.sorted((s1, s2) -> s1.compareToIgnoreCase(s2))
			.collect(Collectors.toCollection(LinkedHashSet::new));
	
	
	/**
	 * Returns a predicate that returns true if, and only if, a string
	 * successfully parses as a tags name string. The grammar for a
	 * tag name string is
	 * 
	 * <PRE>
	 * &#x27;,&#x27; ::= &#x27;,&#x27;
	 * ' ' ::= ' '
	 * ';' ::= ';'
	 * separator ::= [', ; ']+
	 * tagname ::= [^', ;']+
	 * </PRE>
	 * 
	 * Note: Predicate returns false for predefined tags.
	 */
	public static Predicate<String> getValidTagNamePredicate()
	{
		// True only when the input is a single tag that parses back to itself unchanged, so it
		// must be lowercase with no separators or surrounding whitespace. Predefined and pf_ tags
		// fail because reserved names are rejected.
		return (String s) ->
		{
			try
			{
				Set<String> result = parse(s, true, false, getDefaultPredefTags());
				
				if (result.isEmpty()) return false;
				
				if (result.size() > 1) return false;
				
				if (result.size() == 1) return result.iterator().next().equals(s);
				
				assert false;
				
				return true;
			}
			catch (ParseException e)
			{
				return false;
			}
		};
	}
	
	
	/**
	 * Returns a set of parsed tags from input string
	 * @param s Input string to be parsed
	 * @param allowEmpty Flag to allow or disallow empty input string
	 * @param allowReserved Flag to allow or disallow tags starting with "pf_"
	 *                      and tags contained in {@code rejectedTags}
	 * @param rejectedTags A set of predefined tags that are explicitly rejected
	 * @throws ParseException Thrown when {@code allowEmpty} is {@code false}
	 *                        and the input string is blank, or when
	 *                        {@code allowReserved} is {@code false} and a tag in the
	 *                        input string starts with "pf_" or is contained in
	 *                        {@code rejectedTags}
	 */
	public static Set<String> parse(final String s, final boolean allowEmpty, final boolean allowReserved, final Set<String> rejectedTags) throws ParseException
	{
		// s must not be null. For example, " A,b;;c " gives [a, b, c]. A leading separator yields
		// an empty piece, which the filter drops.
		final List<String> tags = Stream
			.of(s.split("[ ,;]+"))
			.map(t -> t.trim().toLowerCase(Locale.ROOT))
			.filter(t -> !t.isEmpty())
			.collect(Collectors.toCollection(ArrayList::new)); 
		
		if (!allowEmpty)
		{
			if (tags.isEmpty()) throw new ParseException(Intl.intl("At least one tag must be specified."), 0);
		}
		
		if (!allowReserved)
		{
			final Predicate<String> rejected = Filters.reject(rejectedTags).and(REJECT_RESERVED);
			
			final Optional<String> reserved = tags.stream().filter(rejected.negate()).findFirst();
			
			if (reserved.isPresent())
			{
				// A tag that passes REJECT_RESERVED must have failed the rejectedTags check, so
				// the message lists those tags.
				final String reason =
					REJECT_RESERVED.test(reserved.get()) ?
						String.format(Intl.intl("The following tags are reserved:\n    %s"), String.join("\n    ", rejectedTags)) :
						REJECT_RESERVED.toString();
				
				throw new ParseException(reason, s.indexOf(reserved.get()));
			}
		}
		
		// Duplicates collapse in first-seen order, so "a b a" gives {a, b}. The empty and
		// single-tag results are immutable, so callers must not modify the returned set.
		if (tags.isEmpty())
			return Collections.emptySet();
		else if (tags.size() == 1)
			return Collections.singleton(tags.get(0));
		else
			return new LinkedHashSet<>(tags);
	}
	
	
	/**
	 * Formats a set of tags as a tags name string. Tags are separated by single
	 * spaces.
	 */
	public static String format(final Set<String> tags)
	{
		return String.join(" ", tags);
	}
		
	private static final RejectReservedForFutureUse REJECT_RESERVED = new RejectReservedForFutureUse();
}
