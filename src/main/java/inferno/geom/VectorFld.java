package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.TriInterpolator3d;
import thunderheadeng.geometry.Util3D;

/**
 * A vector field that is tied to a mesh of a given resolution.
 */
public class VectorFld implements IValueField<Vector3d>, Serializable {
	static final long serialVersionUID = 1;

	/** Mesh tied to vector field. */
	public final ConnectedMesh mesh;

	/** An array of triangle info broken out for easy access. */
	public final TriInterpolator3d[] triInterp;

	/** Index of the sink vertex for each vertex. */
	public final int[] vertSinks;

	/**
	 * vertSinks is indexed by vertex id and holds indexes into mesh.verts.
	 */
	public VectorFld (ConnectedMesh mesh, TriInterpolator3d[] triInterp, int[] vertSinks) {
		this.mesh = mesh;
		this.triInterp = triInterp;
		this.vertSinks = vertSinks;
	}

	@Override public Vector3d getValue (TriPoint p) {
		ConnectedMesh$Tri t = mesh.find(p.p);
		// Null, not a zero vector, outside the mesh.
		if (t == null) return null;
		return getValue(t, p.p);
	}

	private Vector3d getMinDir (ConnectedMesh$Vertex v) {
		int sinkID = vertSinks[v.id];
		ConnectedMesh$Vertex sink = mesh.verts[sinkID];
		// A vertex that is its own sink yields a zero-length vector here.
		Vector3d out = Util3D.vector(v.p, sink.p);
		Util3D.safeNormalize(out, 0);
		return out;
	}

	public Vector3d getValue (ConnectedMesh$Tri t, Point3d at) {
		Vector3d[] dirs = new Vector3d[3];
		for (int i = 0; i < 3; ++i) {
			dirs[i] = getMinDir(t.verts[i]);
		}
		// triInterp is indexed by t.id, so ids must match positions in the array.
		TriInterpolator3d info = triInterp[t.id];
		double[] params = info.getParams(at);
		Vector3d out = new Vector3d(
				info.interpolate(params, dirs[0].x, dirs[1].x, dirs[2].x),
				info.interpolate(params, dirs[0].y, dirs[1].y, dirs[2].y),
				info.interpolate(params, dirs[0].z, dirs[1].z, dirs[2].z));
		Util3D.safeNormalize(out,0);
		return out;
	}
}
