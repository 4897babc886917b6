/*
 * Collects scores for candidate directions: addDir appends a DirData and addData writes behavior
 * costs and speed caps into the most recent one, so addDir must come first.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3d;

public class NavigateMeshData implements Serializable {

	private static final long serialVersionUID = -3908615441929320959L;

	private ArrayList<DirData> data = new ArrayList<DirData>();

	private Collection<OccAgent> highCostOccs;
	
	private int bestDirIndex;

	public Collection<OccAgent> getHighCostOccs() {
		return highCostOccs;
	}

	public void setHighCostOccs(Collection<OccAgent> highCostOccs) {
		this.highCostOccs = highCostOccs;
	}

	public List<DirData> getData() {
		return data;
	}

	public void addDir (Vector3d dir) {
		data.add(new DirData(this, dir));
	}


	public void addData(Behavior behavior, double cost, double maxSpeed) {
		// With no direction added, get(-1) throws IndexOutOfBoundsException.
		DirData d = data.get(data.size()-1);
		int ordinal = behavior.ordinal();
		// Only ADDITIONAL accumulates, e.g. costs 2 then 3 store 5; other behaviors overwrite
		// their slot.
		if(behavior == Behavior.ADDITIONAL && !Double.isNaN(d.costs[ordinal])) {
			d.costs[ordinal]+=cost;
		} else
			d.costs[ordinal] = cost;
		d.maxSpeeds[ordinal] = maxSpeed;
		d.totalMaxSpeed = Math.min(d.totalMaxSpeed, maxSpeed);
		// totalCost adds every call, even ones whose slot was overwritten.
		d.totalCost+=cost;
	}

	public int getBestDirIndex() {
		return bestDirIndex;
	}

	public void setBestDirIndex(int bestDirIndex) {
		this.bestDirIndex = bestDirIndex;
	}
}
