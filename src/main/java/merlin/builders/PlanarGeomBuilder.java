package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Matrix4d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ShapeGeom.AreaFace;
import thunderheadeng.geometry.objs.ShapeGeom.ShapeCurve;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

/**
 * Tracks in progress (user building) geometric structures. Should be
 * subclassed to support drawing different types of geometry.
 */
public abstract class PlanarGeomBuilder extends MerlinProps implements Observer, IPropertySet {
	/** Something about the name property changed */
	public static final Object NAME_CHANGED = 
		"PlanarGeomBuilder.NAME_CHANGED";

	/** Something about the navigation geom type */
	public static final Object NAV_GEOM_TYPE =
		"PlanarGeomBuilder.NAV_GEOM_TYPE";

	/** Fired when the current item is completed. */
	public static final Object COMPLETED =
		"PlanarGeomBuilder.COMPLETED";

	/** Fired when the current item is cancelled */
	public static final Object CANCELLED =
		"PlanarGeomBuilder.CANCELLED";

	/**
	 * The z location of horizontal planes to apply the geometry to
	 */
	public final static IPropertySet.Prop<UnitDouble> Z_LOC =  new IPropertySet.Prop<UnitDouble>(
		"PlanarGeomBuilder.Z_LOC", new UnitDouble(0, SI.METER));

	/**
	 * The shape is in the working plane's 2D coordinates; addGeom places it at the current Z.
	 */
	public abstract Shape getShape();

	// //////////////////////////////////////////////////////////////////////////
	//
	// Geometry Builder Interface
	// Implementations finish up the drawn geometry.
	//
	// //////////////////////////////////////////////////////////////////////////

	public static interface IGeomBuilder {
		public void build(MerlinData mdl, PlanarGeomBuilder pg, IGeom g);
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Fields/Constructor
	//
	// //////////////////////////////////////////////////////////////////////////

	private final MerlinData d_data;
	final IGeomBuilder d_builder;

	private final WorkingPlane d_workingPlane;

	public PlanarGeomBuilder(MerlinData mdl,
			WorkingPlane workingPlane,
			IGeomBuilder builder) {

		this.d_data = mdl;
		this.d_builder = builder;

		this.d_workingPlane = workingPlane;
		this.d_workingPlane.addWeakObserver(this);		
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Observer interface
	//
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void update(Observable o, Object arg) {
		// Any change on the working plane is reported to listeners as a Z_LOC change.
		firePropChanged(Z_LOC);
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Methods
	//
	// //////////////////////////////////////////////////////////////////////////

	protected MerlinData getModel() {
		return d_data;
	}

	/**
	 * Requests a Z value for the geometry. The z value is passed on to the
	 * working plane.
	 */
	public void setZLoc(UnitDouble z) {
		// Z is held by the shared working plane, not by this builder, so every builder on that
		// plane sees the same value.
		d_workingPlane.setZLoc(z);
	}

	public UnitDouble getZLoc() {
		return d_workingPlane.getZLoc();
	}


	protected abstract void reset();


	/**
	 * We're ready to begin a new shape when no non-test points have been placed
	 * down.
	 */
	public abstract boolean isReadyToBegin();


	public void cancel() {
		// reset runs while paused, so its events and CANCELLED reach listeners together at resume.
		pause();
		reset();
		
		firePropChanged(CANCELLED);
		resume();
	}

	protected void addGeom(Component context) {
		Shape s = getShape();

		// A horizontal plane at the current Z, converted to Geometry.LENGTH_UNIT; both transforms
		// are taken from it.
		final Plane3d plane = new Plane3d(0, 0, 1, -getZLoc().getValue(Geometry.LENGTH_UNIT));
		final Matrix4d localToWorld = Util.getLocalToWorldXform(plane);
		final Matrix4d worldToLocal = Util.getWorldToLocalXform(plane);

		final Area a = new Area(s);
		final IGeom geom;
		
		// An open or degenerate shape, such as two points or collinear points, encloses no area,
		// so it is kept as a curve instead of a face.
		if(!a.isEmpty()) {
			geom = new AreaFace(a, localToWorld, worldToLocal, false);
		} else {
			geom = new ShapeCurve(s, localToWorld, worldToLocal);
		}

		// The shape and transforms are fixed before this runs; the geometry builder then gets the
		// model passed by UIHook.
		UIHook.run(context, "PlanarGeomBuilder.addGeom", 
				new AMerlinOp() {
					@Override
					public void run(MerlinApp app, MerlinData model) {
						d_builder.build(model, PlanarGeomBuilder.this, geom);
					}
				}, 4);
		
	}
}
