// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.io.Serializable;

/** A shape kept in serializable form. */
public class SerShape implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final SerPathIterator path;

	public SerShape(Shape s)
	{
		path = new SerPathIterator(s);
	}

	public Path2D.Double getShape()
	{
		return path.toPath(null);
	}
}
