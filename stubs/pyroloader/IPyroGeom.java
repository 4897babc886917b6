// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

import java.util.Collection;

/** A geometry: a box, a polygon, a mesh or a composite of others. */
public interface IPyroGeom
{
	int getType();

	int getSubType();

	int getNumPrims();

	Collection<IPyroGeom> getChildren();

	PyroPoint3d[] getCorners();

	int[] getFaceSwizzle();

	boolean isCW();

	PyroPoint3d[][] getLoops();

	PyroPoint3d[] getVerts();

	int[] getIndices();
}
