/*
 * Stores a segment between two vertices' points and caches its length; the cache is transient, so
 * it is recomputed from the endpoints after deserialization.
 */
package inferno.data2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;

/**
 * full edge between two vertices
 *
 */
public class Edge implements Serializable {
	static final long serialVersionUID = 1L;

	public final Vertex n1, n2;

	/** edge length */
	private transient double d_length;

	public Edge(Vertex n1, Vertex n2) {
		this.n1 = n1;
		this.n2 = n2;
		d_length = n1.p.distance(n2.p);
	}

	/**
	 * Rebuilds the transient length after the default field read; without this, length() on a
	 * deserialized edge would return 0.0.
	 */
	private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		d_length = n1.p.distance(n2.p);
	}

	public Point3d midpoint() {
		return Util3D.getMidPoint(n1.p, n2.p);
	}

	public Point3d get(double t) {
		return Util3D.linesegPoint(n1.p, n2.p, t);
	}

	/**
	 * Delegates to Util3D.tOnLineSeg with this edge's endpoints, so the result is whatever
	 * parameter that helper reports for pt on this segment.
	 */
	public double get(Point3d pt) {
		return Util3D.tOnLineSeg(n1.p, n2.p, pt);
	}

	public double length() {
		return d_length;
	}

	@Override
	public String toString() {
		return "EDGE[" + n1.p + " -> " + n2.p + "]";
	}

}
