package inferno.sim.steering.inverse;

import inferno.data2.NavigateMeshData;
import inferno.data2.Behavior;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import thunderheadeng.util.ListSet;
import thunderheadeng.util.theUtil;

class CostAccum
{
	public final OccInfo oi;
	public double bestCost;
	public double bestTravelSpeed;
	public Collection<OccAgent> bestHCOccs = Collections.emptySet();
	public Set<OccAgent> allHCOccs = new ListSet<>(2);
	public boolean bestHighCostWall = false;
	public boolean highCostWall = false;
	
	public Vector3d dir;
	public double dirCost;
	public double dirTravelSpeed;
	public NavigateMeshData navMeshData;
	private final Vector3d d_preferredDir;
	
	private boolean recordHC = true;
	private boolean recordHCWalls = false;
	
	public CostAccum(OccInfo oi, Vector3d preferredDir)
	{
		this.oi = oi;
		this.d_preferredDir = preferredDir;
		this.bestCost = Double.MAX_VALUE;
		// Before any record() the best speed is maxVel and the best cost is MAX_VALUE, so the
		// first direction passes unless its speed reaches zero.
		this.bestTravelSpeed = oi.cache.maxVel;
		this.navMeshData = oi.oa.isSelected() ? new NavigateMeshData() : null;
	}
	
	/**
	 * Inform us that we have a new direction we are measuring
	 * @param oi
	 * @param dir
	 * @param isPref
	 */
	public void newDir(OccInfo oi, Vector3d dir, boolean isPref)
	{
		this.dir = dir;
		this.dirCost = 0;
		this.dirTravelSpeed = oi.cache.maxVel;
		
		// Only directions not pointing away from the preferred one collect high-cost occupants. A
		// null direction never does.
		this.recordHC = (this.d_preferredDir != null) && (dir != null) && (dir.dot(this.d_preferredDir) >= 0);
		// High-cost walls are recorded only for the preferred direction.
		this.recordHCWalls = recordHC && isPref;
		
		if (navMeshData != null)
			navMeshData.addDir(dir);
	}
	
	/**
	 * Returns a "high-cost occupant" consumer
	 * @return
	 */
	public Consumer<OccAgent> getHighCostOccConsumer()
	{
		return recordHC ? allHCOccs::add : null;
	}
	
	/**
	 * Returns a high cost wall consumer
	 */
	public Consumer<Boolean> getHighCostWallConsumer()
	{
		return recordHCWalls ? (bool -> highCostWall = bool) : null;
	}
	
	/**
	 * Add a behavior cost. Return true if we should keep evaluating costs
	 * @param behavior
	 * @param cost Weighted cost of the behavior
	 * @param travelSpeed Travel speed allowed by the behavior
	 */
	public boolean add(Behavior behavior, double cost, double travelSpeed)
	{
		if (navMeshData != null)
			navMeshData.addData(behavior, cost, travelSpeed);
		
		this.dirCost += cost;

		if (travelSpeed < this.dirTravelSpeed)
			this.dirTravelSpeed = travelSpeed;
		
		// A moving direction stops being scored once both its speed and the best speed so far are
		// zero, since it can no longer win on speed or be worth recording. Otherwise add() returns
		// whether the partial sum still beats the best. A false return makes the caller skip the
		// remaining behaviors for this direction.
		if ((this.dirTravelSpeed == 0) && (this.bestTravelSpeed == 0) && (dir != null))
			return false;
		else
		{
			// Unless two costs are real close use them, favoring speed in case of exact tie
			if (theUtil.eq(this.dirCost, this.bestCost, 1.E-6))
			{
				return this.dirTravelSpeed > this.bestTravelSpeed;
			}
			else
				return this.dirCost < this.bestCost;
		}
	}

	/**
	 * Add a weighted behavior cost. Return true if we should keep evaluating costs
	 * @param behavior
	 * @param weight
	 * @param dirCost {@link Behavior} cost and travel speed
	 */
	public boolean add(Behavior behavior, double weight, double[] dirCost)
	{
		return add(behavior, weight * dirCost[0], dirCost[1]);
	}
	
	/**
	 * Record the best scoring data so far
	 */
	public void record(int dirNum)
	{
		this.bestCost = this.dirCost;
		this.bestTravelSpeed = this.dirTravelSpeed;
		
		if (d_preferredDir != null)
		{
			// Vehicles snapshot the set. Otherwise bestHCOccs shares allHCOccs and also gains
			// occupants from directions scored later.
			if (recordHC && (oi.oa.hasVehicle())) // force copy
				bestHCOccs = new ArrayList<>(allHCOccs);
			else
				bestHCOccs = allHCOccs;
			
			this.bestHighCostWall = highCostWall;
		}
		
		if (navMeshData != null)
			navMeshData.setBestDirIndex(dirNum);
	}
	

	public void finalizeData(KB kb)
	{
		if (navMeshData != null)
		{
			navMeshData.setHighCostOccs(bestHCOccs);
			kb.getProps().setDbg(oi.oa.getOcc(), "NAVMESH_DIR", navMeshData);
		}
	}
	
}
