// Stand-in for the maker's licence server: no licence is ever available, every check refuses.
package thunderheadeng.license3;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * The licence manager of a product. The licence server is not part of this build, so starting always
 * fails, nothing is ever authorized, and the last error says that no licence is available.
 */
public class LicenseManager
{
	static final String NO_LICENSE = "No license is available: the license server is not part of this build.";

	private final String d_product;
	private final String d_key;
	private final String d_version;
	private final Set<String> d_features;
	private String d_lastError = NO_LICENSE;

	public LicenseManager(final String product, final String key, final String version, final Set<String> features)
	{
		d_product = product;
		d_key = key;
		d_version = version;
		d_features = Collections.unmodifiableSet(new LinkedHashSet<>(features));
	}

	/**
	 * Tries to start the licence manager from the licence folder and server stored in prefs under
	 * dirKey and serverKey. Always fails here.
	 */
	public boolean startFromPrefs(final TeciProps prefs, final TypedProp<String> dirKey, final TypedProp<String> serverKey)
	{
		d_lastError = NO_LICENSE;
		return false;
	}

	/** Always false: no licence is ever granted. */
	public boolean isAuthorized()
	{
		return false;
	}

	public String getLastError()
	{
		return d_lastError;
	}

	/** The product, its version and the licence state, for logs and the about box. */
	public String getDescription()
	{
		return d_product + " " + d_version + ": not licensed (" + d_lastError + ")";
	}

	/** Releases the licence manager; there is nothing held. */
	public void closeLM()
	{
		d_lastError = NO_LICENSE;
	}
}
