package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import inferno.sim.OccProfileSim$IShapeGen;

/**
 * An occupant body shape representing an agent program's preferred vantage
 * point. Specifies a model of the occupant, including a position and
 * orientation and parameterized shape attributes (which may not be part of the
 * occupant).
 *
 *
 */
public interface IAgentBodyShape
		extends Serializable {

	int getOccId();
	String getName();

	/** @return Axis-aligned bounding box around the center position */
	AABox getAABox3D();

	Point3d getCenter();
	/**
	 * @return Radius of body shape (which may be vector-dependent) using
	 *         the 'inflated' radius or a default reasonable estimate.
	 */
	double getEnclosingRadius();
	/** @return Geometric radius of the occupant */
	double getGeomRadius();
	/** @return Inflated occupant radius used in calculating navigation */
	double getOccRadius();

	/**
	 * @return A "length" value for use in sorting by approx occupancy area
	 *         (used for path following)
	 */
	double getLength();
	/**
	 * @return A "width" value for use in sorting by approx occupancy area
	 *         (used for path following)
	 */
	double getWidth();
	/** @return A height value (used in initial shape loading) */
	double getHeight();

	/**
	 * Projects area of a unit-volume agent down onto a horizontal plane.
	 *
	 * @return 2D area of projection
	 */
	double getProjectedArea();
	/**
	 * Signed distance to the front with at the center with this direction
	 * Negative indicates occupant shape is ahead.
	 */
	double getDistToFront();

	/** @return 2D footprint of occupant located at center with current orientation */
	Point3d[] getAABox2DVerts();
	/**
	 * A real-time estimation of the minimum turn-around time of the body shape.
	 *
	 * @return An estimation of the minimum turn-around time.
	 */
	double getMinTurnaroundTime();

	/**
	 * Checks if the an agent encompassing this body shape can rotate in any
	 * direction as quickly as desired without impacting the agent's motion.
	 */
	boolean canRotate360(KB navParams);

	/**
	 * @return true if an agent with this shape can freely rotate in any
	 *         direction without impacting horizontal motion once visibility
	 *         mapping to a particular angle has been achieved
	 */
	boolean canTravel360();

	/** @return a list of one or more possible visibility points for this shape type */
	List<TriPoint> getVisibilityPoints(KB navParams, OccAgent agent);
	/** @return unit 3D facing vector */
	Vector3d getDir();
	/** @param dist distance to move occupant, in direction of getDir() */
	IAgentBodyShape moveInDirBy(double dist);
	/** @param dist distance to move occupant, in direction of given Vector */
	default IAgentBodyShape moveInDirBy(final Vector3d dir, final double dist) {
		// A zero-length direction returns this unchanged, which avoids dividing by zero. Otherwise
		// dir is rescaled to length dist: dir (3,4,0) with dist 10 moves by (6,8,0).
		double l2 = dir.lengthSquared();
		if(l2 == 0) return this;

		// Scales a copy so the caller's vector is left unchanged.
		Vector3d adir = new Vector3d(dir);
		adir.scale(dist / Math.sqrt(l2));
		return move(adir);
	}
	/**
	 * The argument is the full displacement, not a unit direction; its length is the distance
	 * moved.
	 */
	IAgentBodyShape move(Vector3d dir);

	/** @return true if the given position lies within the occupant footprint */
	boolean contains2d(Point3d pos);

	/** @param dir vector of the occupant's facing direction */
	IAgentBodyShape orientTo(Vector3d dir);
	/**
	 * Repositions only; a radius scale of 1.0 keeps the current size.
	 */
	default IAgentBodyShape moveTo(Point3d newPos){
		return adjust(newPos, 1.0);
	}
	default IAgentBodyShape adjust(double radiusScale){
		// A scale of exactly 1.0 returns this without building a new shape. Other scales keep the
		// current center.
		if(radiusScale == 1.0) return this;
		return adjust(getCenter(), radiusScale);
	}
	IAgentBodyShape adjust(Point3d newPos, double radiusScale);
	/** @return min 2D distance from pos to the occupant shape footprint, 0 if contained */
	double getNearDist2d(Point3d pos);
	/**
	 * @return true if this shape prefers to avoid in a lateral direction
	 */
	boolean getPrefersLateralAvoidance();

	Object getStaticHash();
	
	OccProfileSim$IShapeGen toShapeGen();
}
