// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

import java.util.Collection;

/** A model object (group, vent, obstruction, hole, mesh, ...) with its geometry. */
public interface IPyroGeomSrc
{
	String getName();

	/** The kind of object (a group has children). */
	int getType();

	Collection<IPyroGeomSrc> getChildren();

	IPyroGeomNode getGeomRoot();

	IPyroPrimProps[] getPrimProps();

	IPyroSurface[] getSurfaces();
}
