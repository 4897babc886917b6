/*
 * Tracks the vehicle footprint of a polygon-shaped occupant. At construction it computes the
 * absolute footprint points, estimates how many round occupants the footprint is worth, and adds
 * the extra amount to the occupant's node. abandon removes that same amount. Each frame, preUpdate
 * stores the pre-move orientation, the stuck time and the outer-points flag, and postUpdate
 * rebuilds the points and pushes them into the body shape. Stuck checks compare 2D angles between
 * direction vectors.
 */
package inferno.sim;

import inferno.data2.CommonAnimTags;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 ** A vehicle for an occupant<br>
 ** It has a pointer to its {@link VehicleBody}<br>
 ** It can get the absolute geometry of the occupant's shape<br>
 ** <b>Explicitly and intentionally :</b> uses the identity equals of Object
 */
public class AgentVehicle implements Serializable {
	private static final long serialVersionUID = 1L;
	//cache
	private transient OccAgent agent;
	//static data
	private final VehicleBody vehicle;
	private Set<String> vehicleAnimTags;
	//dynamic data, updates each frame
	private Point3d[] points;//absolute points of vehicle shape
	private double stuckTime;
	private boolean freePass;
	//orientation in the previous update
	private Vector3d prevOrient;
	private boolean useOuterPoints = false;
	private int correspondingOccCount;

	public AgentVehicle(KB kb, OccAgent agent) {
		assert agent.getShape() instanceof PolygonShape;
		this.agent = agent;
		this.vehicle = ((PolygonShape)agent.getShape()).vehicleBody;
		this.vehicleAnimTags = CommonAnimTags.NO_ANIMATION.tags;
		Occupant occ = agent.getOcc();
		this.points = getUpdatedPoints(occ.loc,occ.orient);
		this.prevOrient = agent.getOcc().orient;

		// Divides the footprint area by the area of a 0.24-radius circle (about 0.181). For
		// example, an area of 0.9 gives 4.97, which rounds to 5.
		correspondingOccCount = (int) Math.round(Util3D.simplePolygonArea(Arrays.asList(points)) / (Math.PI*Math.pow(0.24, 2)));//0.24 => circle radius

		// Adds one less than the count. abandon subtracts exactly this amount, so the two calls
		// must be paired.
		occ.tri.node.changeCorrespondingOccCount(kb, agent, correspondingOccCount-1);
	}
	
	public void abandon(KB kb, OccAgent agent) {
		agent.getOcc().tri.node.changeCorrespondingOccCount(kb, agent, -correspondingOccCount+1);
	}

	public Set<String> getAnim() {
		return vehicleAnimTags;
	}

	public void setAnim(Set<String> vehicleAnimTags) {
		this.vehicleAnimTags = vehicleAnimTags;
	}

	protected void setAgent(OccAgent agent) {
		this.agent = agent;
	}

	public OccAgent getAgent() {
		return agent;
	}
	public Occupant getOcc() {
		return agent.getOcc();
	}

	public Point3d[] getPoints(){
		return points;
	}

	public AABox getCurrentBoundingBox(){
		return new AABox(points);
	}

	//===================================================================================================================================
	//  update
	//===================================================================================================================================

	protected void preUpdate(KB kb, Param param, double delta){
		updateStuckTime(kb,delta);
		// The outer points apply only when an assisted-evac module exists and is fully occupied.
		// The flag then feeds every later transform and point update.
		useOuterPoints = agent.getAssistedEvacClientModule().isPresent() && agent.getAssistedEvacClientModule().get().isFullyOccupied();
		// This must run before the occupant moves, so the stuck test can compare the old
		// orientation with the new one.
		prevOrient = getOcc().orient;
	}
	
	protected void postUpdate(KB kb, Param param, double delta) {
		Occupant occ = getOcc();
		points = getUpdatedPoints(occ.loc, occ.orient);
		PolygonShape ps = (PolygonShape) occ.bodyShape;
		// The shape receives the same outer-points flag that was used to compute the points.
		ps.update(occ.loc, points, occ.orient, useOuterPoints);
	}

	private void updateStuckTime(KB kb, double delta){
		if(agent.getUpdatePacket() == null) return;//no update packet yet, keep stuckTime unchanged
		// Stuck time grows by delta on each stuck frame, and any non-stuck frame resets it to
		// zero. For example, three stuck frames of 0.1 give 0.3.
		stuckTime = isStuckOrientSafe(kb) ? stuckTime+delta : 0;
	}
	
	protected void init(KB kb, Param param){
		agent.update(kb,param, 0);
	}

	//===================================================================================================================================
	//  geometry
	//===================================================================================================================================

	public PolygonShape transformShape(Point3d p, Vector3d v) {
		return getShape().transform(p, v, useOuterPoints);
	}

	public PolygonShape rotateShape(Vector3d v) {
		return rotateShape(getShape(), v);
	}
	public PolygonShape rotateShape(PolygonShape point3ds, Vector3d v) {
		return point3ds.transform(agent.getPos(), v, useOuterPoints);
	}
	
	public Point3d[] getUpdatedPoints(Point3d loc, Vector3d orient) {
		return getShape().getUpdatedPoints(loc, orient, useOuterPoints);
	}

	public PolygonShape getShape() {
		return (PolygonShape)(getOcc().bodyShape);
	}

	public VehicleBody getBody() {
		return vehicle;
	}

	public boolean isValid() {
		if (!(getOcc().bodyShape instanceof PolygonShape)) {
			return false;
		}
		// Uses identity comparison. It fails once the shape carries a different body instance.
		return this.vehicle == getShape().getVehicleBody();
	}
	public double getStuckTime() {
		return stuckTime;
	}
	public boolean getFreePass() {
		return freePass;
	}
	public void setFreePass(boolean freePass) {
		this.freePass = freePass;
	}
	public boolean isStuckOrient(KB kb) {
		// Waiting occupants are never reported stuck here, although their stuck time still
		// accumulates.
		return !getOcc().waiting && isStuckOrientSafe(kb);
	}

	public boolean isStuckOrientSafe(KB kb) {
		if(agent.isDone()) return false;
		
		// The agent counts as stuck when it is seeking and its velocity is almost exactly
		// perpendicular to the seek direction (|cos| below about 1.7e-5) or it is slow. It must
		// also have turned by less than 9 degrees since preUpdate.
		return agent.isBehaviorSeeking() && (compareAngle2d(agent.getVel(), agent.getSeekDir(), Math.cos(Math.toRadians(89.999))) > 0 || agent.isSlow(kb,getOcc().vel.length(),0.5)) && compareAngle2d(prevOrient, getOcc().orient, Math.cos(Math.PI/20)) <= 0;
	}
	
	private static int compareAngle2d(Vector3d v, Vector3d w, double limitCos) {
		// A zero-length vector makes the cosine NaN. Double.compare then returns -1, so the
		// velocity test fails while the orientation counts as unchanged.
		double vl = 1 / len2d(v);
		double wl = 1 / len2d(w);
		// The absolute value ignores the sign, so opposite directions count as aligned.
		double cos = Math.abs(dot(v.x * vl, v.y * vl, w.x * wl, w.y * wl));
		return Double.compare(limitCos, cos);
	}
	
	private static double len2d(Vector3d v){
		return Math.sqrt(v.x*v.x+v.y*v.y);
	}
	private static double dot(double x1, double y1, double x2, double y2) {
		return x1 * x2 + y1 * y2;
	}

	public boolean isStuckForAtLeast(KB kb, double duration) {
		// The 1e-09 tolerance lets a stuck time that falls just short of the duration, through
		// rounding, still qualify.
		return theUtil.ge(stuckTime, duration, 1e-09) && isStuckOrient(kb);
	}

	protected int getCorrespondingOccCount() {
		return correspondingOccCount;
	}

	/**
	 *	all attached OCC agents position
	 */
	protected List<Point3d> getStaticAttachedAgentsPositions() {
		return getBody().getStaticAttachedAgentsPositions();
	}
}
