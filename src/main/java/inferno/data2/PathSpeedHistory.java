package inferno.data2;

import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.theUtil;

public class PathSpeedHistory extends ABoundedHistory<Double>
{
    static final long serialVersionUID = 1L;
	public PathSpeedHistory(double missingVal, double interval)
	{
		super(missingVal, interval);
	}

	public PathSpeedHistory(int maxCount, double interval)
	{
		super(maxCount, interval);
	}

	public void record(double time, OccAgent occ, Vector3d agentVel)
	{
		// With no seek curve the direction stays zero, so the recorded speed is 0.
		Vector3d desiredVel = GeomConstants.VEC3D_ZERO;
		IParametric3D seekCurve = occ.getSeekCurve();
		if (seekCurve != null)
		{
			desiredVel = seekCurve.getTangent(0);
			double len2 = desiredVel.dot(desiredVel);
			// Normalize only when the squared length exceeds 1e-6 (length above 0.001), which
			// avoids dividing by a near-zero length.
			if (theUtil.gt0(len2, 1e-6))
			{
				desiredVel.scale(1d / Math.sqrt(len2));
			}
		}

		record(time, desiredVel, agentVel);
	}


	public void record(double time, Vector3d desiredVel, Vector3d agentVel)
	{
		// The projection of velocity onto the path direction; it is negative when moving against
		// the path.
		record(time, agentVel.dot(desiredVel));
	}

	@Override
	protected boolean canAddEntry(ABoundedHistory.Entry<Double> lastEntry, double time, Double curVal) 
	{
		// A new step is stored only when the speed moves about 0.001 or more away from the last
		// stored value.
		return !theUtil.eq(lastEntry.val, curVal, .001);
	}

	@Override
	protected Double combine(Double lastVal, Double newVal) 
	{
		return newVal;
	}

	/**
	 * Compute the time-weighted average over the window ending at curTime.
	 * The speeds are treated as a step function, constant between time points.
	 * @param curTime end of the averaging window
	 * @param maxTimeSpread length of the averaging window
	 * @return the average, or 0 if there are no entries
	 */
	public double getAverage(double curTime, double maxTimeSpread) 
	{
		if (isEmpty())
		{
			return 0;
		}

		double minTime = curTime - maxTimeSpread;
		int startEntry = findEntry(minTime, true);
		if (startEntry == -1)
		{
			startEntry = 0;
		}
		int numEntries = getCount();
		// Example: entries at t=3 (1.0) and t=5 (2.0), curTime 10, spread 10. If no entry precedes
		// minTime 0, averaging starts at t=3: (1.0×2 + 2.0×5)/7 ≈ 1.71.
		double firstTime = Math.max(minTime, getEntry(startEntry).t);
		double totalTime = curTime - firstTime;
		double weightedSum = 0;
		for (int i = startEntry; i < numEntries; i++)
		{
			ABoundedHistory.Entry<Double> entryVal = getEntry(i);
			double startTime = Math.max(entryVal.t, firstTime);
			double endTime = (i < numEntries - 1) ? getEntry(i + 1).t : curTime;
			assert endTime >= startTime;
			weightedSum += entryVal.val * (endTime - startTime);
		}
		// If curTime equals firstTime, totalTime is 0, so the latest recorded speed is returned.
		if (totalTime == 0)
		{
			return getEntry(numEntries - 1).val;
		}
		return weightedSum / totalTime;
	}
};
