/*
 * Holds an agent's weight for each steering behaviour, starting from Prefs defaults that a
 * "bw.<name>" system property can override. The constructor then lowers or zeroes weights
 * according to body shape, occupant group, terrain and queued path.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.sim.OccAgent;

public class BehaviorWeights
{
	public double seek = Prefs.SEEK.def;
	public double avoidOccs = Prefs.AVOIDOCCS.def;
	public double avoidWalls = Prefs.AVOIDWALLS.def;
	public double avoidObstacles = Prefs.AVOIDOBSTACLES.def;
	public double seekSep = Prefs.SEEKSEP.def;
	public double socialDist = Prefs.SOCIALDIST.def;
	public double seekWallSep = Prefs.SEEKWALLSEP.def;
	public double laneBehavior = Prefs.LANEBEHAVIOR.def;
	public double cornerBehavior = Prefs.CORNERBEHAVIOR.def;
	public double pass = Prefs.PASS.def;
	
	/**
	 * Rules run in order, so later ones win: a queued path sets seekSep to 0.2 and pass to 0.01
	 * whatever the group rules set.
	 */
	public BehaviorWeights(OccAgent oa, IAgentBodyShape shapeGeom, boolean tight)
	{
		if (shapeGeom instanceof PolygonShape)
		{
			seekSep = 1.5;
			socialDist = 1.5;
			cornerBehavior = 0.0;
		}
		
		if (oa.getOcc().occupantGroup != null &&
			oa.getOcc().occupantGroup.getCurrentSize() > 1)
		{
			pass = 0.1;
		}
		
		// A close group (more than one member, max distance at most 1.0) takes precedence over the
		// tight flag, which otherwise quarters seekSep, e.g. 2.0 becomes 0.5, or 1.5 becomes 0.375
		// for a polygon body.
		if (oa.getOcc().occupantGroup != null &&
			oa.getOcc().occupantGroup.getCurrentSize() > 1 && 
			oa.getOcc().occupantGroup.getCurrentMaxDist() <= 1.0)
		{
			seekSep = 0.1;
			avoidOccs = 0.1;
		}
		else if (tight)
		{
			seekSep *= 0.25;
		}

		// A nonzero terrain speed turns off both wall avoidance and wall separation.
		if (oa.getLoc().tri.getSpeedModifier().getTerrainSpeed() != 0.0)
		{
			avoidWalls = 0.0;
			seekWallSep = 0.0;
		}
		
		if (oa.getOcc().qpath != null)
		{
			seekSep = 0.2;
			pass = 0.01;

			if (oa.getOcc().qpath.isForceFollowPath())
				avoidOccs = 0.01;
			else
				avoidOccs = 0.1;
		}
	}

	public enum Prefs
	{
		SEEK("seek", 0.5),
		AVOIDOCCS("avoidOccs", 1.0),
		AVOIDWALLS("avoidWalls", 1.0),
		AVOIDOBSTACLES("avoidObstacles", 5.0),
		SEEKSEP("seekSep", 2.0),
		SOCIALDIST("socialDist", 4.0),
		SEEKWALLSEP("seekWallSep", 1.0),
		LANEBEHAVIOR("laneBehavior", 1.0),
		CORNERBEHAVIOR("cornerBehavior", 0.2),
		PASS("pass", 0.5);

		public final double def;

		/**
		 * The property is read once, when the enum is first used; a value that fails to parse is
		 * ignored and the coded default stays.
		 */
		private Prefs(String name, double def)
		{
			String propWeightName = System.getProperty("bw." + name);
			if (propWeightName != null)
			{
				try { def = Double.parseDouble(propWeightName); }
				catch (Throwable t) {}
			}

			this.def = def;
		}
	}
}
