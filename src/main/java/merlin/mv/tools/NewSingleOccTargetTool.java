package merlin.mv.tools;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.builders.OccTargetBuilder;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.UnitDouble;

/**
 * Callout click mode that allows user to create a new occupancy target by clicking on a point.
 * This tool acts like a two point tool in that it allows click and drag to change the orientation
 * of the new occupancy target.
 *
 */
public class NewSingleOccTargetTool extends MerlinTool<OccTargetBuilder> {

	/**
	 * Callout click mode that allows user to create a new occupancy target by clicking on a point.
	 * This tool acts like a two point tool in that it allows click and drag to change the orientation
	 * of the new occupancy target.
	 * @param mapView - the tool's map view
	 */
	public NewSingleOccTargetTool( final ModelView mapView) {
		// The lambdas are, in order: set location, drag plane, drag update, and create. Supplying
		// the plane and the drag update turns on RoomLocFunc's drag mode.
		super(mapView, new RoomLocFunc<NewSingleOccTargetTool>((t, room, norm, p)->{
			t.props().setLocation(room, norm, p);
		}, t->{
			final Point3d p = t.props().get(OccTarget.LOCATION);
			final Vector3d norm = t.props().get(OccTarget.ROOM_NORMAL);
			// Drag points are constrained to the plane through the target location with the room
			// normal.
			return new Plane3d(norm, p);
		}, (t, p)->{
			final Vector3d dir = Util3D.vector(t.props().get(OccTarget.LOCATION), p);
			// Z is dropped so orientation depends only on the horizontal drag direction.
			dir.z = 0.; //level vector
			// A drag that ends on the location itself cannot be normalized, and ORIENT is then
			// left unchanged.
			if(Util3D.safeNormalize(dir, 1e-09) != 0.) {
				// The angle is measured from +X about the +Z axis.
				final double angle = Util3D.angle(GeomConstants.VEC3D_XPOS, dir, GeomConstants.VEC3D_ZPOS);
				t.props().set(OccTarget.ORIENT, new UnitDouble(angle, Geometry.ANGLE_UNIT));
			}
		}, (t, c)->{
			// An invalid target is not created, and the tool stays active.
			if(t.props().isValid()) {
				t.props().create(c);
				t.finish();
			}
		}));	
		clearSnapInfo();
	}
}
