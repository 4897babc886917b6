// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

import java.io.PrintStream;
import java.util.Collection;

/** What the loader read from a file. */
public interface IPyroDataStore
{
	String getPyroSimRevision();

	void printSummary(PrintStream out);

	Collection<IPyroSurface> getSurfaces();

	Collection<IPyroGeomSrc> getGeomObjs();
}
