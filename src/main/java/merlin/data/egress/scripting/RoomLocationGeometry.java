/*
 * A circle geometry tied to an occupiable room and a face normal, edited through a radius handle
 * and a location handle. When it is moved or transformed, a new instance is built from the matched
 * room and face; if nothing matched, the room is null and the normal points along +Z.
 */
package merlin.data.egress.scripting;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil.ACircleGeometry;
import merlin.geom.GeomUtil.FindResult;
import merlin.geom.GeomUtil.LocationHandle;
import merlin.geom.GeomUtil.RadiusHandle;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;

public class RoomLocationGeometry extends ACircleGeometry {

	private static final long serialVersionUID = -5574029433922814496L;

	public RoomLocationGeometry(IEgressOccupiable room, Vector3d faceNormal, Point3d center, double radius) {
		super(room, faceNormal, center, radius, true);
	}

	@Override
	protected IGeom constructTransformedGeom(FindResult match, Point3d center, double radius) {
		// With no matching room face, the circle keeps its new center and radius but has no room,
		// and its normal defaults to +Z.
		if (match == null) {
			// no match
			return new RoomLocationGeometry(null, GeomConstants.VEC3D_ZPOS, center, radius);
		}

		return new RoomLocationGeometry(match.room, match.faceNormal, center, radius);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> out) {
		// Two handles are offered: radius first, then location.
		out.accept(new RadiusHandle(this));
		out.accept(new LocationHandle(this));
	}

	@Override
	public ACircleGeometry getConstructedTransform(IEgressOccupiable match, Vector3d faceNormal, Point3d center, double radius) {
		return new RoomLocationGeometry(match, faceNormal, center, radius);
	}
}
