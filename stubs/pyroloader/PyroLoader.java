// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

import java.awt.Component;
import java.io.IOException;

/** The loader of another program's model files (.psm) and FDS (.fds) files, from a loader jar. The loader is not part of this build. */
public class PyroLoader
{
	private final String d_jarPath;

	private PyroLoader(final String jarPath)
	{
		d_jarPath = jarPath;
	}

	/** The loader in the jar at jarPath. */
	public static PyroLoader get(final String jarPath)
	{
		return new PyroLoader(jarPath);
	}

	/** Checks that the loader can be used; it cannot here. */
	public void validate() throws IOException
	{
		throw new IOException(unavailable());
	}

	/** Reads a .psm model file; always fails here. */
	public IPyroDataStore loadPyroSim(final Component parent, final String fileName, final PyroLoadOptions options) throws IOException
	{
		throw new IOException("Cannot read " + fileName + ": " + unavailable());
	}

	/** Reads an FDS input file; always fails here. */
	public IPyroDataStore loadFDS(final Component parent, final String fileName, final PyroLoadOptions options) throws IOException
	{
		throw new IOException("Cannot read " + fileName + ": " + unavailable());
	}

	private String unavailable()
	{
		return "the model file loader (" + d_jarPath + ") is not part of this build";
	}
}
