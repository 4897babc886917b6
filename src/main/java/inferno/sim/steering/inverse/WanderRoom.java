package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Wander inside a specified room(s)
 * 
 */
public class WanderRoom extends ASeek
{
	public WanderRoom(KB kb, OccAgent agent, Collection<ANode> rooms, boolean bStandingStill)
	{
		// A standing-still agent passes 0 to the base class, others pass NaN.
		super(kb, agent, bStandingStill ? 0d : Double.NaN, null);

		d_rooms = rooms;
		d_inAreas = new ArrayList();
		d_outAreas = new ArrayList();
		d_prefersToStandStill = bStandingStill;
	}
	public double getTimeLimit(KB kb, OccAgent agent)
	{
		return Double.POSITIVE_INFINITY;
	}
	public PathFollow getPathFollow(OccAgent me)
	{
		return null;
	}
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent)throws LostException
	{
		ANode node = agent.getOcc().curNode;
		// Leaving the rooms drops the kept direction so a new one is chosen below.
		if (!d_rooms.contains(node)) d_seekDir = null;
		List<DoorArea> occupied = getDoorAreas(node, agent);
		List<DoorArea> contained = new ArrayList();
		//see if we manage to remain in any room
		for (DoorArea da : occupied)
		{
			if (da.contains(agent)) contained.add(da);
		}
		
		// Zero vector keeps the random pick below from running, and gives a zero-length seek line
		// unless a door area overwrites it.
		if (d_prefersToStandStill)
		{
			d_seekDir = new Vector3d(0, 0, 0);
		}
		
		// Ties within 1e-6 in squared distance all count, so equidistant doors are averaged below.
		if (contained.isEmpty() && d_seekDir == null)
		{
			//we need to select the door(s) closest to us to manage getting back to our room
			double minDist = Double.MAX_VALUE;
			for (DoorArea da : getDoorAreas(node, agent))
			{
				Point3d d1 = da.door[0], d2 = da.door[1];
				double sqDist = Inter2D.distSqToNearestPtOnLineSeg(d1.x, d1.y, d2.x, d2.y, agent.getPos().x, agent.getPos().y);
				if (theUtil.lt(sqDist, minDist, 1e-6))
				{
					contained.clear();
					contained.add(da);
					minDist = sqDist;
				}
				else if (theUtil.eq(sqDist, minDist, 1e-6))
				{
					contained.add(da);
				}
			}
		}

		// Only empty when the room has no usable door areas or a direction is already kept.
		if (contained.isEmpty())
		{
			//we're so far from being in the right room, that we just let
			//the seek steer us back towards the correct room.
			if (d_seekDir == null)
			{
				//we should only reset random seek dir if we decide to switch back from the room in which we managed to get
				//if we lingered there.
				Random rand = new Random(agent.getOcc().rseed ^ Double.doubleToLongBits(kb.getCurrentSimTime()));
				d_seekDir = Util3D.newRandomVector(rand);
			}
		}
		else
		{
			//generate a random direction around the area.
			//if we will be touching the door, prefer the wall dir, otherwise prefer the away from center dir.
			Vector2d seekDir2d = new Vector2d(0, 0);
			for (DoorArea da : contained)
			{
				Point3d d1 = da.door[0], d2 = da.door[1];
				double sqDist = Inter2D.distSqToNearestPtOnLineSeg(d1.x, d1.y, d2.x, d2.y, agent.getPos().x, agent.getPos().y);
				double sqMaxDist = agent.getGeometryRadius() * agent.getGeometryRadius();
				// Within one geometry radius of the door segment the agent is pushed straight
				// inwards.
				if (sqDist < sqMaxDist)
				{
					seekDir2d.add(da.inDir);
				}
				else
				{
					Vector2d away = new Vector2d(agent.getPos().x - da.center.x, agent.getPos().y - da.center.y);
					away.normalize();
					if (agent.hasVehicle())
					{
						//move perpendicular to the door.
						seekDir2d.add(da.inDir);
					}
					else
					{
						//just get away from the door's center
						seekDir2d.add(away);
					}
				}
			}
			// len is 0 when the summed directions cancel out.
			double len = Util2D.safeNormalize(seekDir2d, 1e-6); 
			if (len != 0)
			{
				for (DoorArea da : contained)
				{
					// A direction leading outwards from an area that still holds the agent is
					// rejected.
					if (da.contains(agent) && da.inDir.dot(seekDir2d) < 0)
					{
						len = 0;
						break;
					}
				}
			}
			if (len == 0)
			{
				//just push away from door's center so it is ok to have overlap
				//actually that won't work if we end up with several doors.
				//instead we should not overlap more than one or two doors.
				seekDir2d = new Vector2d(0, 0);
				for (DoorArea da : contained)
				{
					seekDir2d.add(da.inDir);
				}
				// Opposing doors can cancel; fall back to a random horizontal direction.
				if (Util2D.safeNormalize(seekDir2d, 1e-6) == 0)
				{
					Random rand = new Random(agent.getOcc().rseed ^ Double.doubleToLongBits(kb.getCurrentSimTime()));
					seekDir2d = Util2D.newRandomVec2D(rand);
				}
			}
			// z is always 0, so the seek stays horizontal.
			d_seekDir = new Vector3d(seekDir2d.x, seekDir2d.y, 0);
		}
		LineSeg3D line = new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(), d_seekDir));

		//fail if we have no dir
		Predicate<WingedEdge> filter = EdgeFilters.rejectAllDangerous(agent.getOcc().obeyOnewayDoors);

		// Requires a direction only when the line has length; the stand-still zero line passes
		// false.
		return Util.generateSeekCurve(kb, agent, line, line.lengthSq() > 0, filter);
	}
	/**
	 * Splits door areas into those holding the agent and the rest; getWeights, getSeparation and
	 * getCost read these lists, so this must run first.
	 */
	public void init(KB kb, OccInfo oi, IParametric3D p)
	{
		//call before calling getWeights
		ANode node = oi.oa.getOcc().curNode;
		d_inAreas.clear();
		d_outAreas.clear();
		for (DoorArea da : getDoorAreas(node, oi.oa))
		{
			if (da.contains(oi.oa))
			{
				d_inAreas.add(da);
			}
			else
			{
				d_outAreas.add(da);
			}
		}
		super.init(kb, oi, p);
	}
	public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean idle)
	{
		BehaviorWeights weights = super.getWeights(kb, oi, idle);
		// Inside a door area in a squeezed node, occupant avoidance and seek separation are
		// switched off.
		if (!d_inAreas.isEmpty() && oi.oa.getOcc().nodeSqueezeFactor != 1)
		{
			weights.avoidOccs = 0;
			weights.seekSep = 0;
		}
		return weights;
	}
	public IdleSeparation getSeparation(KB kb, OccInfo oi)
	{
		// Separation is switched off while the agent is inside any door area.
		return !(d_inAreas.isEmpty()) ? 
										new IdleSeparation(false, 0) :
										new IdleSeparation(kb, oi, true);
	}
	/**
	 * Cost bounds are stopping distances at current and at maximum speed; with no areas both stay
	 * 0 and the cost is 0.
	 */
	private double getDirCost(KB kb, OccInfo oi, List<DoorArea> areas, Vector3d dir)
	{
		OccAgent me = oi.oa;
		Point2d pos = to2d(me.getPos());
		double minCost = 0, maxCost = 0;
		if (!areas.isEmpty())
		{
			double maxAccel = me.getMaxStopAccel(kb);
			minCost = OccAgent.calcStopDist(oi.cache.currVel, maxAccel);
			maxCost = OccAgent.calcStopDist(oi.cache.maxVel, maxAccel);
		}
		return getDirCost(kb, oi, areas, dir, pos, minCost, maxCost);
	}
	private double getDirCost(KB kb, OccInfo oi, List<DoorArea> areas, Vector3d dir, Point2d pos, double minCost, double maxCost)
	{
		// With no direction the cost is the midpoint 0.5.
		if (dir == null) return 0.5;

		Vector2d nDir = new Vector2d(dir.x, dir.y);
		nDir.normalize();
		double maxDirCost = 0;
		for (DoorArea da : areas)
		{
			double r = da.radius;
			Point2d c = da.center;
			double[] cp = Inter2D.lineCircleIsect(pos.x, pos.y, nDir.x, nDir.y, c.x, c.y, r, 1e-6);
			//if there is no overlap or we're already over it, nothing to do
			if (cp == null || cp[1] <= 0) continue;
			assert cp[0] >= 0;
			// Entry distance at or below minCost gives 1, at maxCost gives 0, linear between; e.g.
			// minCost 1, maxCost 3, entry at 2 gives 0.5, then clampCost is applied.
			double cost = InvSteerUtil.clampCost(KnownFuncs.linInterp(maxCost, 0, minCost, 1, cp[0]));
			if (cost > maxDirCost)
			{
				maxDirCost = cost;
			}
		}
		// Worst area the ray enters; 0 when it enters none.
		return maxDirCost;
	}
	public double[] getCost(KB kb, OccInfo oi, Senses sen, SeekInfo seekInfo, Vector3d dir, Vector3d tdir)
	{
		double[] x = super.getCost(kb, oi, sen, seekInfo, dir, tdir);
		//if there's no path, or as soon as path would take us too far away from
		//the desired rooms, make the cost be 1.
		double outCost = getDirCost(kb, oi, d_outAreas, tdir);
		// The out-area cost can only raise the base cost, never lower it.
		return new double[]{Math.max(x[0], outCost), x[1]};
	}
	/** return a new modifiable list */
	public static List<DoorArea> getDoorAreas(ANode node, OccAgent agent)
	{
		ArrayList<DoorArea> areas = new ArrayList();
		//also always try to limit itself exclusively to the current node and never to other nodes
		for (ANode door : node.getDoors())
		{
			// Keeps only open, non-exit doors whose two rooms differ and include this node.
			if (!isAvoidDoor(door, node)) continue;
			// Edges of one door are grouped into runs with the same direction (within 1e-9), each
			// run giving its own area, so a bent door yields several.
			theUtil.groupSequentialMatches(door.getDoorEdges(),
											w -> Util3D.vectorN(w.p1(), w.p2()),
											(v1, v2) -> v1.epsilonEquals(v2, 1e-9),
											(edges, index, dirOut) -> {
												DoorArea area = getDoorArea(node, door, edges, dirOut, agent);
												if (area == null) return;
												areas.add(area);
											});
		}
		areas.trimToSize();
		return areas;
	}
	private static boolean isAvoidDoor(ANode node, ANode door)
	{
		if (node.isExitDoor() || node.isPhysicallyClosed()) return false;
		ANode a = node.doorQueue.getR1(), b = node.doorQueue.getR2();
		return (a == door || b == door) && (a != b);
	}
	/** returns null to indicate to just drop this door */
	private static DoorArea getDoorArea(ANode node, ANode door, List<WingedEdge> doorEdges, Vector3d dirOut, OccAgent agent)
	{
		// The run's middle edge decides which side the room is on.
		boolean isNode1 = doorEdges.get(doorEdges.size() / 2).getNode1() == node;
		Vector3d outDir = isNode1 ? dirOut : Util3D.negate(dirOut);
		
		// inDir is outDir turned 90 degrees counterclockwise in the xy plane.
		Vector2d inDir = new Vector2d(-outDir.y, outDir.x);
		// Runs with no horizontal extent give no direction and are dropped.
		if (Util2D.safeNormalize(inDir, 1e-6) == 0) return null;
		
		//we're only interested in getting centered so only need corner-to-corner vector
		Point3d p1 = doorEdges.get(0).p1(), p2 = doorEdges.get(doorEdges.size() - 1).p2();
				
		//we need to account for comfort distance + size of agent
		double radius = Math.sqrt(lengthSq2d(p1, p2)) * 0.5 + 
						(agent.getOcc().comfortDist + agent.getOcc().bodyShape.getEnclosingRadius());
		// Radius is half the corner-to-corner width plus comfort distance plus body radius; e.g.
		// width 2, comfort 0.5, body 0.3 gives 1.8.
		return new DoorArea(new Point3d[]{p1, p2}, getMidPoint2d(p1, p2), radius, inDir);
	}
	private static double lengthSq2d(Point3d a, Point3d b)
	{
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		return dx * dx + dy * dy;
	}
	private static Point2d getMidPoint2d(Point3d a, Point3d b)
	{
		return new Point2d( (a.x + b.x) * 0.5,  (a.y + b.y) * 0.5);
	}
	private static Point2d to2d(Point3d a)
	{
		return new Point2d(a.x, a.y);
	}
	public Collection<ANode> getRooms()
	{
		return d_rooms;
	}

	public static class DoorArea implements Serializable
	{
		public DoorArea(Point3d[] door, Point2d center, double radius, Vector2d inDir)
		{
			super();
			this.door = door;
			this.center = center;
			this.radius = radius;
			this.inDir = inDir;
		}
		public boolean contains(OccAgent agent)
		{
			// Compares only x and y, boundary inclusive.
			double deltaX = center.x - agent.getPos().x;
			double deltaY = center.y - agent.getPos().y;
			return deltaX * deltaX + deltaY * deltaY <= radius * radius;
		}
		
		/** The door we generated the area from */
		public final Point3d[] door;
		public final Point2d center;
		public final double radius;
		/** a unit vector pointing in towards the center */
		public final Vector2d inDir;
		
		static final long serialVersionUID = 1L;
	}

	private final Collection<ANode>			d_rooms;
	private final List<DoorArea> d_inAreas, d_outAreas;
	private Vector3d d_seekDir;
	private final boolean d_prefersToStandStill;
	
	private static final long serialVersionUID = 1L;
}
