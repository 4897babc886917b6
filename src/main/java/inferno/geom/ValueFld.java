/*
 * A scalar field over a ConnectedMesh, with values read by vertex id through an
 * IntToDoubleFunction. To evaluate a point, the field finds the containing triangle and
 * interpolates its three corner values with that triangle's precomputed TriInterpolator3d.
 * Identity rests only on the id. Array constructors wrap float or double arrays in serializable
 * readers without copying them.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.Serializable;
import java.util.function.IntToDoubleFunction;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.TriInterpolator3d;

/** A field with a double value for each mesh node. */
public class ValueFld implements IValueField<Double>, Serializable {
	static final long serialVersionUID = 1;
	/**
	 * Sole basis of equals and hashCode: two fields with the same id are equal even if their
	 * values differ.
	 */
	public final int id;

	/** Mesh tied to the field. */
	public final ConnectedMesh mesh;

	/** An array of triangle info broken out for easy access. */
	public final TriInterpolator3d[] triInfo;

	/** Values on vertices. */
	public final IntToDoubleFunction vertVals;

	/** (min,max) */
	public final double[] dataBounds;

	public ValueFld (int id, ConnectedMesh mesh, TriInterpolator3d[] triInfo, float[] vals, float[] dataBounds) {
		// Float bounds are widened into a new double array; the value array is read and widened on
		// each lookup.
		this(id, mesh, triInfo, new FloatVals(vals), new double[] {dataBounds[0], dataBounds[1] });
	}

	public ValueFld (int id, ConnectedMesh mesh, TriInterpolator3d[] triInfo, double[] vals, double[] dataBounds) {
		this(id, mesh, triInfo, new DoubleVals(vals), dataBounds);
	}

	/**
	 * triInfo needs an entry for every triangle id, vals must answer for every vertex id, and
	 * dataBounds holds at least min and max.
	 */
	public ValueFld (int id, ConnectedMesh mesh, TriInterpolator3d[] triInfo, IntToDoubleFunction vals, double[] dataBounds) {
		this.id = id;
		this.mesh = mesh;
		this.triInfo = triInfo;
		this.vertVals = vals;
		this.dataBounds = dataBounds;
	}

	@Override
	public boolean equals (Object o) {
		if (o == this) return true;
		if (!(o instanceof ValueFld)) return false;
		return id == ((ValueFld)o).id;
	}

	@Override
	public int hashCode () {
		return id;
	}

	@Override public Double getValue (TriPoint p) {
		ConnectedMesh$Tri t = mesh.find(p.p);
		// NaN marks a point outside the mesh; test it with Double.isNaN, since NaN never equals
		// itself.
		if (t == null) return Double.NaN;
		return getValue(t, p.p);
	}

	/** Interpolate the value at a point inside a triangle of the mesh.
	 * @param t a Tri face
	 * @param at point inside the face
	 */
	public double getValue (ConnectedMesh$Tri t, Point3d at) {
		// Corners are read in verts order 0 to 2, the same order calcTriInfo uses to build each
		// interpolator.
		double v0 = vertVals.applyAsDouble(t.verts[0].id),
			v1 = vertVals.applyAsDouble(t.verts[1].id),
			v2 = vertVals.applyAsDouble(t.verts[2].id);
		return triInfo[t.id].interpolate(at,v0,v1,v2);
	}

	/**
	 * Entry i is built from mesh.tris[i], while getValue indexes by t.id, so this relies on each
	 * triangle's id equalling its array index.
	 */
	public static TriInterpolator3d[] calcTriInfo (ConnectedMesh mesh) {
		TriInterpolator3d[] ret = new TriInterpolator3d[mesh.tris.length];
		for (int i = 0; i < mesh.tris.length; ++i) {
			ConnectedMesh$Tri t = mesh.tris[i];
			ret[i] = new TriInterpolator3d(t.verts[0].p, t.verts[1].p, t.verts[2].p);
		}
		return ret;
	}

	/**
	 * A named Serializable reader, so a field built from an array can be serialized together with
	 * its values.
	 */
	static class DoubleVals implements Serializable, IntToDoubleFunction {
		private static final long serialVersionUID = 66883260137299143L;
		public final double[] vals;

		public DoubleVals (double[] vals) {
			this.vals = vals;
		}

		@Override public double applyAsDouble (int i) {
			return vals[i];
		}

	}

	static class FloatVals implements Serializable, IntToDoubleFunction {
		private static final long serialVersionUID = 7245856183704215791L;
		public final float[] vals;

		public FloatVals (float[] vals) {
			this.vals = vals;
		}

		@Override public double applyAsDouble (int operand) {
			return vals[operand];
		}

	}

}
