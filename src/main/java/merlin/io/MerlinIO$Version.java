/*
 * Lists the file format versions in declaration order, and the last constant is the version newly
 * written files carry. Each constant's num comes from the digits that end its name, unless a
 * number is passed in. The optional string holds a release label. All comparisons go by num rather
 * than ordinal, so declaration order matters only to curr().
 */
package merlin.io;

import java.security.InvalidParameterException;

public enum MerlinIO$Version {
	/**
	 * This name has no trailing digits, so the number must be passed explicitly, or parseNum would
	 * throw during class initialization.
	 */
	VER_ALPHA(0),
	VER_0001,
	VER_0002,
	VER_0003,
	VER_0004,
	VER_0005,
	VER_0006,
	VER_0007,
	VER_0008,
	VER_0009 ("2009.1.0408"),
	VER_0010,
	VER_0011,
	VER_0012 ("2009.2.1018"),
	VER_0013 ("Internal"),
	VER_0014 ("Internal"),
	VER_0015,
	VER_0016 ("up to 2011.0.0214 (Beta)"),
	VER_0017,
	VER_0018 (
		"up through 2011.0.0419 (Beta)"
	),
	VER_0019,
	VER_0020,
	VER_0021,
	VER_0022,
	VER_0023,
	VER_0024,
	VER_0025,
	VER_0026 ("2012.1.0802"),
	VER_0027,
	VER_0028,
	VER_0029,
	VER_0030 ("2013.1.0730"),
	VER_0031,
	VER_0032 ("2013.1.1011"),
	VER_0033,
	VER_0100,
	VER_0101,
	VER_0102,
	VER_0103,
	VER_0104,
	VER_0105,
	VER_0106,
	VER_0107,
	VER_0108,
	VER_0109,
	VER_0110,
	VER_0111,
	VER_0112,
	VER_0113,
	VER_0114,
	VER_0115,
	VER_0116,
	VER_0117,
	VER_0118,
	VER_0119,
	VER_0120,
	VER_0121,
	VER_0122,
	VER_0123,
	VER_0124,
	VER_0125,
	VER_0126,
	VER_0127,
	VER_0128,
	VER_0129,
	VER_0130,
	VER_0131,
	VER_0132,
	VER_0133,
	VER_0134,
	VER_0135,
	VER_0136,
	VER_0137,
	VER_0138,
	VER_0139,
	VER_0140,
	VER_0141,
	VER_0142,
	VER_0143,
	VER_0144,
	VER_0145,
	VER_0146,
	VER_0147,
	VER_0148,
	VER_0149,
	VER_0150,
	VER_0151,
	VER_0152,
	VER_0153,
	VER_0154,
	VER_0155,
	VER_0156,
	VER_0157,
	VER_0158,
	VER_0159,
	VER_0160,
	VER_0161,
	VER_0162,
	VER_0163,
	VER_0164,
	VER_0165,
	VER_0166,
	VER_0167,
	VER_0168,
	VER_0169,
	VER_0170,
	VER_171,
	VER_0172,
	VER_0173,
	VER_0174 ("2024.2.1120"),
	/**
	 * Last constant, so curr() returns it and new files are written with num 175; any later
	 * version has to be declared after it.
	 */
	VER_0175,
		;
	
	
	public final String version;
	public final int num;
	
	
	private MerlinIO$Version() throws InvalidParameterException {
		this(null, null);
	}
	
	
	private MerlinIO$Version(Integer num) throws InvalidParameterException {
		this(null, num);
	}
	
	
	private MerlinIO$Version(String version) throws InvalidParameterException {
		this(version, null);
	}
	
	
	private MerlinIO$Version(String version, Integer num) {
		this.version = version;
		// Example: VER_0012 passes no number, so parseNum("VER_0012") yields 12, with parseInt
		// dropping the leading zeros.
		this.num = (num != null) ? num : parseNum(name());
	}
	
	
	// Takes the trailing digits of the constant name as its number.
	private static int parseNum(String name) throws InvalidParameterException {
		// Scans back to the last non-digit; for "VER_0175" that is '_' at index 3, so endIdx
		// becomes 4 and "0175" parses to 175.
		int endIdx = name.length();
		for (int i=endIdx-1; i>=0; i--) {
			if (!Character.isDigit(name.charAt(i))) {
				endIdx = i+1;
				break;
			}
		}
		
		// A name with no trailing digits, such as VER_ALPHA, leaves endIdx at the length and is
		// rejected here.
		if (endIdx >= name.length()) { throw new InvalidParameterException(); }
		return Integer.parseInt(name.substring(endIdx));
	}
	
	
	/**
	 * Returns the last declared constant, the version written by MerlinOOS.
	 */
	public static MerlinIO$Version curr() {
		return MerlinIO$Version.values()[MerlinIO$Version.values().length-1];
	}
	
	
	/**
	 * The int overloads compare against raw numbers that need not match any constant.
	 */
	public boolean isPrior(MerlinIO$Version comparisonVersion) {
		return num < comparisonVersion.num;
	}
	
	
	public boolean isPrior(int comparisonVersionNum) {
		return num < comparisonVersionNum;
	}
	
	
	public boolean isVersion(MerlinIO$Version comparisonVersion) {
		return num == comparisonVersion.num;
	}
	
	
	public boolean isVersion(int comparisonVersionNum) {
		return num == comparisonVersionNum;
	}
	
	
	public boolean isLater(MerlinIO$Version comparisonVersion) {
		return num > comparisonVersion.num;
	}
	
	
	public boolean isLater(int comparisonVersionNum) {
		return num > comparisonVersionNum;
	}
	
	
	/**
	 * Linear search by num; returns null when no constant has that number.
	 */
	public static MerlinIO$Version getVersion(int num) {
		for (MerlinIO$Version v : MerlinIO$Version.values()) {
			if (v.num == num) { return v; }
		}
		return null;
	}
	
}
