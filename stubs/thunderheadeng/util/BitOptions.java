// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Option flags packed in an int: each option is one bit, a set of options their OR. */
public class BitOptions {
	private final int d_bits;

	public BitOptions(int bits) {
		d_bits = bits;
	}

	/** True when every bit of the option is set. */
	public boolean get(int option) {
		return (d_bits & option) == option;
	}
}
