// Stand-in for the loader of another program's model files (not served by any registry): it reads no file and reports that the file cannot be read.
package pyroloader;

import java.util.List;
import java.util.Map;

/** A node of an object's geometry tree: a transform, a geometry and child nodes. */
public interface IPyroGeomNode
{
	/** A kind of per-element value. */
	final class Elem<T>
	{
		public final String name;

		public Elem(final String name)
		{
			this.name = name;
		}
	}

	Elem<Boolean> CREASE = new Elem<>("crease");
	Elem<Boolean> CCW = new Elem<>("ccw");
	Elem<PyroPoint3d> NORMAL = new Elem<>("normal");

	/** The transform, a 4x4 matrix in row-major order. */
	double[] getTransform();

	IPyroGeom getGeom();

	IPyroGeomNode[] getChildren();

	/** The values of key per primitive and element. */
	<T> T[][] getElements(double[] xform, Elem<T> key, List<IPyroPrimProps> primProps);

	/** The texture coordinates per set, per primitive and element. */
	Map<String, PyroPoint2d[][]> getUVElements(double[] xform, List<IPyroPrimProps> primProps);
}
