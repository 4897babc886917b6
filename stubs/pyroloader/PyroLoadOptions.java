// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

import java.awt.Component;

/** Options handed to the loader. */
public class PyroLoadOptions
{
	private String d_appName;
	private String d_installDir;
	private Component d_parent;
	private boolean d_cutHoles;
	private int[] d_geomTypes = new int[0];

	public void setApplicationData(final String appName, final String installDir, final Component parent)
	{
		d_appName = appName;
		d_installDir = installDir;
		d_parent = parent;
	}

	public void setCutHoles(final boolean cutHoles)
	{
		d_cutHoles = cutHoles;
	}

	public void setSupportedGeomTypes(final int[] types)
	{
		d_geomTypes = types.clone();
	}
}
