// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/** Splits one line of delimited text into fields. */
public final class CSVLineParser {
	private CSVLineParser() {
	}

	/** parse with no trimming, escapes or comments. */
	public static List<String> parse(String line, String delimiters, String quotes) {
		return parse(line, delimiters, "", quotes, null, null, 8);
	}

	/**
	 * Splits the line at the delimiter characters. A quote character opens quoted text that runs
	 * to the matching quote, delimiters included; the quotes themselves are dropped, so a doubled
	 * quote closes and reopens and the project's writers' escaped text ({@code """Time"""}) gives
	 * its plain name. A character after an escape character is taken as is. A comment character
	 * outside quotes ends the line. Unquoted parts at the ends of each field lose the trim
	 * characters. Runs of whitespace delimiters count as one. An empty or blank line (or null)
	 * gives no fields.
	 *
	 * @param expectedCount the expected number of fields, used to size the list
	 * @return a new, modifiable list
	 */
	public static List<String> parse(String line, String delimiters, String trimChars, String quotes, String escapeChars, String commentChars,
			int expectedCount) {
		List<String> res = new ArrayList<>(Math.max(expectedCount, 1));
		if (line == null || line.trim().isEmpty()) return res;
		String delims = delimiters == null ? "" : delimiters;
		String trim = trimChars == null ? "" : trimChars;
		String quo = quotes == null ? "" : quotes;
		String esc = escapeChars == null ? "" : escapeChars;
		String com = commentChars == null ? "" : commentChars;

		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean wasQuoted = false;
		char quoteChar = 0;
		int quotedEnd = -1;
		boolean lastWasWsDelim = false;
		int n = line.length();
		for (int i = 0; i < n; i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (esc.indexOf(c) >= 0 && i + 1 < n) {
					field.append(line.charAt(++i));
				} else if (c == quoteChar) {
					quoted = false;
					quotedEnd = field.length();
				} else {
					field.append(c);
				}
				continue;
			}
			if (esc.indexOf(c) >= 0 && i + 1 < n) {
				field.append(line.charAt(++i));
				lastWasWsDelim = false;
			} else if (com.indexOf(c) >= 0) {
				break;
			} else if (delims.indexOf(c) >= 0) {
				boolean ws = Character.isWhitespace(c);
				if (!(ws && lastWasWsDelim)) {
					res.add(finish(field, trim, wasQuoted ? quotedEnd : -1));
				}
				field.setLength(0);
				wasQuoted = false;
				quotedEnd = -1;
				lastWasWsDelim = ws;
			} else if (quo.indexOf(c) >= 0) {
				if (!wasQuoted) stripLeading(field, trim);
				quoted = true;
				wasQuoted = true;
				quoteChar = c;
				lastWasWsDelim = false;
			} else {
				field.append(c);
				lastWasWsDelim = false;
			}
		}
		if (!lastWasWsDelim || field.length() > 0 || wasQuoted) {
			res.add(finish(field, trim, wasQuoted ? quotedEnd : -1));
		}
		// A leading whitespace delimiter gives an empty first field; drop it
		if (!res.isEmpty() && !delims.isEmpty() && Character.isWhitespace(line.charAt(0)) && delims.indexOf(line.charAt(0)) >= 0
				&& res.get(0).isEmpty()) {
			res.remove(0);
		}
		return res;
	}

	/** Drops the trim characters from the start of the unquoted text before a field's first quote. */
	private static void stripLeading(StringBuilder sb, String trim) {
		int b = 0;
		while (b < sb.length() && trim.indexOf(sb.charAt(b)) >= 0) b++;
		sb.delete(0, b);
	}

	/** The field, with the trim characters dropped from its unquoted ends (quotedEnd: end of the quoted text, or -1). */
	private static String finish(StringBuilder sb, String trim, int quotedEnd) {
		String s = sb.toString();
		if (trim.isEmpty()) return s;
		if (quotedEnd >= 0) {
			int e = s.length();
			while (e > quotedEnd && trim.indexOf(s.charAt(e - 1)) >= 0) e--;
			return s.substring(0, e);
		}
		int b = 0;
		int e = s.length();
		while (b < e && trim.indexOf(s.charAt(b)) >= 0) b++;
		while (e > b && trim.indexOf(s.charAt(e - 1)) >= 0) e--;
		return s.substring(b, e);
	}
}
