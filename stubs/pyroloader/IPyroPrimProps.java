// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

import java.awt.Color;

/** Display properties of a primitive. */
public interface IPyroPrimProps
{
	enum Type
	{
		VERTEX, EDGE, FACE, GENERIC
	}

	Type getType();

	Color getColor();

	double getPointSize();

	double getEdgeWidth();

	int getEdgeStipple();

	IPyroSurface getMaterial();
}
