/*
 * An infinite straight line, held as a base point and a direction, exposed as a parametric 3D
 * curve whose points come from Util3D.linePoint. It reports infinite length, linear and not
 * finite, and has a tangent that is the same at every parameter. Transforming maps the point and
 * the direction through the same matrix. Reversing keeps the base point and negates the direction.
 * Both 2D projections throw UnsupportedOperationException.
 */
package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;

public class LineCurve implements Serializable, IParametric3D {
	static final long serialVersionUID = 1;
	public final Point3d p;
	public final Vector3d dir;

	/**
	 * The given point and vector are stored as they are, so changing them afterwards changes this
	 * line.
	 */
	public LineCurve (Point3d p, Vector3d dir) {
		this.p = p;
		this.dir = dir;
	}

	/**
	 * Equality is by value of base point and direction, so the same geometric line with another
	 * base point or a scaled direction is not equal.
	 */
	@Override public boolean equals (Object o) {
		return o == this || o instanceof LineCurve
				&& ((LineCurve)o).p.equals(p)
				&& ((LineCurve)o).dir.equals(dir);
	}

	@Override public Point3d get (double t) {
		return Util3D.linePoint (p, dir, t);
	}

	@Override public Vector3d getTangent (double t) {
		// A copy is returned, so callers may change it without altering dir.
		return new Vector3d(dir);
	}

	@Override public double length () {
		return Double.POSITIVE_INFINITY;
	}

	public double getClosestT (Point3d p) {
		// The parameter p hides the field, so the base point is reached as this.p.
		return Inter3D.nearestTOnLine(this.p, dir, p);
	}

	public double[] getIsects (thunderheadeng.geometry.Plane3d plane, double errorToMul) {
		// Always a one-element array wrapping the single parameter.
		return new double[] {Inter3D.linePlaneIntersectionT(p, dir, plane, errorToMul)};
	}

	@Override
	public IParametric2D projectToPlane (thunderheadeng.geometry.Plane3d p, Matrix4d m) {
		throw new UnsupportedOperationException();
	}

	public IParametric3D transform (Matrix4d m) {
		Point3d newP = Util3D.xform(m, p);
		Vector3d newDir = Util3D.xform(m, dir);
		return new LineCurve(newP, newDir);
	}

	public IParametric2D transform2D (Matrix4d m) {
		throw new UnsupportedOperationException();
	}

	@Override public boolean isLinear () {return true;}

	public boolean isFinite () {return false;}

	public IParametric3D reverse () {
		// Only the direction changes; the base point is shared with this line.
		return new LineCurve(p, Util3D.negate(dir));
	}
	
}
