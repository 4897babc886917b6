/*
 * Records velocities as float vectors in a bounded time history. It averages them over a window,
 * weighting each sample by how long it stayed current. canAddEntry skips a sample equal to the
 * previous one, so each entry marks a change of velocity.
 */
package inferno.data2;

import java.util.Objects;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class VelocityHistory extends ABoundedHistory<Vector3f>
{
	static final long serialVersionUID = 1L;
	
	public VelocityHistory(double duration, double staleTime)
	{
		super(duration, staleTime);
	}
	
	public VelocityHistory(int histDuration, double staleTime)
	{
		super(histDuration, staleTime);
	}
	
	public void record(double t, Vector3d v)
	{
		super.record(t, new Vector3f((float)v.x, (float)v.y, (float)v.z));
	}
	
	public Vector3d getAverage(double tNow, double duration)
	{
		if (isEmpty())
			return new Vector3d(0.0, 0.0, 0.0);
		
		double t0 = tNow - duration;
		int i = findEntry(t0, true);
		// If findEntry returns -1, the average starts from the first entry.
		if (i == -1)
			i = 0;
		int cnt = getCount();
		// The window start is moved up to the first entry used, so time before it is not counted.
		double t00 = Math.max(t0, getEntry(i).t);
		double interval = tNow - t00;
		// A zero-length window returns that entry's value, which also avoids dividing by zero.
		if (interval == 0.0)
			return new Vector3d(getEntry(i).val);
		Vector3d v = new Vector3d(0.0, 0.0, 0.0);

		for (; i < cnt; ++i)
		{
			Entry<Vector3f> e = getEntry(i);
			double t1 = Math.max(e.t, t00);
			// Each value holds until the next entry's time, and the last one holds until tNow. For
			// example, with x=1 at t=0, x=3 at t=2, tNow=4 and a window starting at 0,
			// x=(1*2+3*2)/4=2.
			double t2 = i < (cnt - 1) ? getEntry(i + 1).t : tNow;
			assert t2 >= t1;
			double dt = t2 - t1;			
			
			v.x += e.val.x * dt;
			v.y += e.val.y * dt;
			v.z += e.val.z * dt;
		}
		
		v.scale(1.0 / interval);
		
		return v;
	}
	
	@Override
	protected Vector3f combine(Vector3f a, Vector3f b)
	{
		// On merge the newer value replaces the older one.
		return b;
	}
	
	@Override
	protected boolean canAddEntry(Entry<Vector3f> e, double t, Vector3f val)	{ return !Objects.equals(e.val, val); }
}
