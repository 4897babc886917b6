/*
 * Keeps a plane as a unit normal and an offset in four public doubles. Both constructors go
 * through set, which normalizes the normal and derives the offset from a point, and dot, distance
 * and project all build on that signed distance.
 */
package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A plane x*px + y*py + z*pz + w = 0 with a unit normal (x, y, z), so that dot gives the signed
 * distance of a point from the plane.
 */
public class Plane3d implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Unit normal */
	public double x, y, z;
	/** Offset: minus the distance of the plane from the origin along the normal */
	public double w;

	/**
	 * The plane through three points, its normal by the right-hand rule (p0, p1, p2
	 * counterclockwise seen from the normal's side). Collinear points give a zero normal.
	 */
	public Plane3d(Point3d p0, Point3d p1, Point3d p2) {
		Vector3d a = new Vector3d();
		// a = p1 - p0 and b = p2 - p0; their cross product is the normal. For example (0,0,0),
		// (1,0,0), (0,1,0) gives (0,0,1) and w = 0.
		a.sub(p1, p0);
		Vector3d b = new Vector3d();
		b.sub(p2, p0);
		Vector3d n = new Vector3d();
		n.cross(a, b);
		set(n, p0);
	}

	/** The plane with the given normal (need not be unit length) through point */
	public Plane3d(Vector3d normal, Point3d point) {
		set(new Vector3d(normal), point);
	}

	private void set(Vector3d n, Point3d p) {
		double len = n.length();
		// A zero normal is left unscaled, avoiding division by zero; then all four values are 0
		// and dot returns 0 for every point.
		if (len > 0) {
			n.scale(1 / len);
		}
		this.x = n.x;
		this.y = n.y;
		this.z = n.z;
		// Chosen so that dot(p) is 0 for the given point.
		this.w = -(n.x * p.x + n.y * p.y + n.z * p.z);
	}

	/** A copy of the unit normal */
	public Vector3d getNormal() {
		return new Vector3d(x, y, z);
	}

	/** Signed distance of p from the plane, positive on the normal's side */
	public double dot(Point3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	/** Distance of p from the plane */
	public double distance(Point3d p) {
		return Math.abs(dot(p));
	}

	/** The point of the plane nearest p (p moved along the normal) */
	public Point3d project(Point3d p) {
		double d = dot(p);
		// For the plane z = 0, p = (1,2,3) has d = 3 and projects to (1,2,0).
		return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
	}

	@Override
	public String toString() {
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
