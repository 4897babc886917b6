/*
 * Provides a process-wide, lazily created license manager for the product, plus a static helper
 * that starts any given license manager from stored preferences using two fixed preference keys.
 */
package common;

import java.util.Collections;

import merlin.MerlinPrefs;

import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

public class PathfinderLM extends LicenseManager
{
    private static PathfinderLM d_instance = null;
    
    public PathfinderLM()
    {
        super("Pathfinder", "<>", "2024.12", Collections.emptySet());
    }
    
    public static synchronized PathfinderLM getInstance()
    {
        // Synchronized, so callers that race on the first call still get one instance.
        if (d_instance == null) d_instance = new PathfinderLM();
        return d_instance;
    }
    
    public static boolean startFromPrefs(LicenseManager lic, TeciProps prefs)
    {
        return lic.startFromPrefs(prefs,
            MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
    }
}
