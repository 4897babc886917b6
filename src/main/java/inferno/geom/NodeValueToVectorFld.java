/*
 * Turns a per-vertex scalar field into a unit direction field. Each corner of the triangle holding
 * the point gets a direction toward the adjacent vertex whose value the less predicate ranks
 * first. The three directions are then interpolated over the triangle and normalized again. A
 * point outside the mesh gives null.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.TriInterpolator3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.BiDoublePredicate;

public class NodeValueToVectorFld implements IValueField<Vector3d>, Serializable {
	static final long serialVersionUID = 1;
	public final ValueFld values;
	public final BiDoublePredicate less;

	public NodeValueToVectorFld (ValueFld values, BiDoublePredicate less) {
		this.values = values;
		this.less = less;
	}

	@Override public Vector3d getValue (TriPoint p) {
		ConnectedMesh$Tri t = values.mesh.find(p.p);
		if (t == null) return null;
		return getValue(t, p.p);
	}

	/**
	 * Example with less meaning a < b: v holds 5 and its neighbours hold 3 and 4, so the result
	 * points toward the vertex holding 3. If no neighbour beats v's own value, the result is zero.
	 */
	private Vector3d getMinDir (ConnectedMesh$Vertex v) {
		double curVal = values.vertVals.applyAsDouble(v.id);
		ConnectedMesh$Vertex out = v;
		for (ConnectedMesh$Tri t : v.tris) {
			OUTER:
			for (int j = 0; j < 3; ++j) {
				// Only the corner that is v matters, because its two other corners are v's
				// neighbours in this triangle.
				if (t.verts[j] != v) continue;

				ConnectedMesh$Vertex p1 = t.verts[Util.PLUS1MOD3[j]], m1 = t.verts[Util.MINUS1MOD3[j]];
				double p1val = values.vertVals.applyAsDouble(p1.id);
				double m1val = values.vertVals.applyAsDouble(m1.id);
				if (less.test(p1val,curVal)) {
					curVal = p1val;
					out = p1;
				}
				if (less.test(m1val,curVal)) {
					curVal = m1val;
					out = m1;
				}
				// The label sits on the inner loop, so this just stops scanning corners of this
				// triangle once v has been handled.
				break OUTER;
			}
		}
		// This is a shared constant vector, so callers must not modify the result.
		if (out == v) return GeomConstants.VEC3D_ZERO;

		Vector3d ret = Util3D.vector(v.p, out.p);
		Util3D.safeNormalize(ret, 0);
		return ret;
	}

	public Vector3d getValue (ConnectedMesh$Tri t, Point3d at) {
		Vector3d[] dirs = new Vector3d[3];
		for (int i = 0; i < 3; ++i) {
			dirs[i] = getMinDir(t.verts[i]);
		}
		// Interpolators are indexed by triangle id.
		TriInterpolator3d info = values.triInfo[t.id];
		double[] params = info.getParams(at);
		Vector3d out = new Vector3d(
				info.interpolate(params, dirs[0].x, dirs[1].x, dirs[2].x),
				info.interpolate(params, dirs[0].y, dirs[1].y, dirs[2].y),
				info.interpolate(params, dirs[0].z, dirs[1].z, dirs[2].z));
		// Blending unit vectors gives a shorter vector, so it is normalized again.
		Util3D.safeNormalize(out,0);
		return out;
	}
}
