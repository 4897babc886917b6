// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Suggests names not yet registered: the base followed by a number (1, 2, ...), padded with
 * zeros to at least minNumWidth digits.
 */
public class NameGenerator implements Serializable {
	static final long serialVersionUID = 1L;

	private String d_base;
	private final int d_minNumWidth;
	/** Whether generated names are registered as they are handed out. */
	private final boolean d_autoRegister;
	private final Set<String> d_registered = new HashSet<>();
	/** The number where the search for a free name starts; no lower number is free. */
	private int d_next = 1;

	public NameGenerator(String base) {
		this(base, 0, false);
	}

	public NameGenerator(String base, int minNumWidth, boolean autoRegister) {
		d_base = base == null ? "" : base;
		d_minNumWidth = minNumWidth;
		d_autoRegister = autoRegister;
	}

	public String getBaseName() {
		return d_base;
	}

	public int getMinNumWidth() {
		return d_minNumWidth;
	}

	public synchronized void setBaseName(String base) {
		d_base = base == null ? "" : base;
		d_next = 1;
	}

	private String name(String stem, int n) {
		String num = Integer.toString(n);
		StringBuilder sb = new StringBuilder(stem);
		for (int i = num.length(); i < d_minNumWidth; i++) sb.append('0');
		return sb.append(num).toString();
	}

	/** The first free name of the series (registered too when auto-registering). */
	public synchronized String generateName() {
		while (d_registered.contains(name(d_base, d_next))) d_next++;
		String res = name(d_base, d_next);
		if (d_autoRegister) registerName(res);
		return res;
	}

	/** The first free name, as generateName. */
	public String getCurrentName() {
		return generateName();
	}

	/** Registers the current name and returns the next free one. */
	public synchronized String nextName() {
		registerName(generateName());
		return generateName();
	}

	/**
	 * The name itself when it is free; otherwise the name with its trailing number (if any)
	 * replaced by the first number that gives a free name.
	 */
	public synchronized String generateValidName(String name) {
		if (!d_registered.contains(name)) return name;
		int end = name.length();
		while (end > 0 && Character.isDigit(name.charAt(end - 1))) end--;
		String stem = name.substring(0, end);
		int n = 1;
		if (end < name.length()) {
			try {
				n = Integer.parseInt(name.substring(end)) + 1;
			} catch (NumberFormatException e) {
				n = 1;
			}
		}
		while (d_registered.contains(name(stem, n))) n++;
		return name(stem, n);
	}

	public synchronized boolean isRegistered(String name) {
		return d_registered.contains(name);
	}

	public synchronized void registerName(String name) {
		d_registered.add(name);
	}

	public synchronized void registerNames(Collection<String> names) {
		d_registered.addAll(names);
	}
}
