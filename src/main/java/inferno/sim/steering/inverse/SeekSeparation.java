package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Scores a candidate move by how far crowd density at the moved-to spot cuts attainable speed.
 * Neighbour positions are predicted once, here, and reused for every direction.
 */
public class SeekSeparation implements Serializable
{
   static final long serialVersionUID = 1L;

   public static final boolean SSEEKSEP = (System.getProperty("SSEEKSEP") != null);
   
   public static final int FILTERID = -1348979970;
   
   private final double d_maxSpeed;
   private final Vector2d d_preferredDir2d;
   private final List<Pair<OccAgent,Point3d>> d_nearOccPredictPositions;
   
   public SeekSeparation( KB kb, OccInfo oi, SeekInfo si, Senses sensor, Predicate<OccAgent> obsPred )
   {
      Vector3d preferredDir = si.seekCurve.getTangent( 0 );
      preferredDir.normalize();
      d_maxSpeed = OccAgent.getMaxVel( kb, oi.oa.getOcc(), 0, preferredDir );
      d_preferredDir2d = new Vector2d( preferredDir.x, preferredDir.y );
      Util2D.safeNormalize( d_preferredDir2d, 1e-9 );
      var nearOccs = sensor.getNearOccs( FILTERID, oi );
      d_nearOccPredictPositions = new ArrayList<>();
      // The prediction is position + velocity*reacTime. For example, pos (0,0), vel (1,0) and
      // reacTime 0.5 give (0.5,0).
      double predictTime = getPredictTime( oi );
      var affecting = InvSteerUtil.getOccsAffectingDensity( kb, oi.oa, si, sensor, nearOccs );
      for ( OccAgent o: affecting )
      {
         // Neighbours rejected by obsPred are never stored, so they can never add to any later
         // cost.
         if ( !obsPred.test(o) ) continue;
         d_nearOccPredictPositions.add( new Pair<>(o, Util3D.add(o.getPos(), Util3D.scale(o.getVel(), predictTime)) ) );
      }
   }

   private static double getPredictTime( OccInfo oi )
   {
      return oi.oa.getOcc().reacTime*1.0;
   }
   
   /**
    * This is transient, so after deserialization it is null and the stop cost is computed again on
    * the next stop query.
    */
   private transient double[] d_cachedStopCost = null;
   
   /**
    * Return {cost, maxVel} of moving in chosen direction.
    * Returns cost = 0 if no nearby occupants.
    * Note: If this object was instantiated with an obsPred
    * predicate that rejected all nearby occurs, this function
    * will award a cost of 0 without testing for nearby occupants,
    * since there will be no d_nearOccPredictPositions entries.
    * This holds for stopping and non-stopping moves alike.
    * <ul>
    *   <li>dir = null, indicating (almost) immediate stop.
    * </ul>
    */
   public double[] getCost( KB kb, OccInfo oi, Senses sensor, SeekInfo si, Vector3d dir, boolean frictionless, Consumer<OccAgent> cbCulpAdder )
   {
      if ( d_nearOccPredictPositions.isEmpty() )
         return new double[] { 0, oi.cache.maxVel };
      Occupant oc = oi.oa.getOcc();
      Point3d loc;
      Vector2d newDir2d;
      if ( dir == null )
      {
         // The stop cost depends only on state fixed at construction, so it is computed once and
         // reused.
         if ( d_cachedStopCost != null ) return d_cachedStopCost;
         loc = oc.loc;
         newDir2d = d_preferredDir2d;
         if ( newDir2d.lengthSquared() == 0 ) // Already stationary.
            return new double[] { 0, oi.cache.maxVel };
      }
      else
      {
         newDir2d = new Vector2d( dir.x, dir.y );
         if ( Util2D.safeNormalize(newDir2d,1e-9) == 0 ) // stop?
            return new double[] { 0, oi.cache.maxVel };
         // A direction more than 90 degrees from the preferred one gets full cost 1. This does not
         // apply when frictionless or when the body is a PolygonShape.
         if ( !frictionless && theUtil.lt0(newDir2d.dot(d_preferredDir2d),1e-6) )
         {
            if ( !(oi.oa.getOcc().bodyShape instanceof PolygonShape) )
               // Sharp turn not allowed.
               return new double[] { 1, oi.cache.maxVel };
         }
         // Move forward with current speed. Whatever happens over the next reacTime,
         // we will use the next reacTime to stop.
         loc = Util3D.add( oc.loc, Util3D.scale(dir,oi.cache.maxVel*getPredictTime(oi)) );
      }
      // Max speed allowed by the density around the predicted location.
      InvSteerUtil.DensityResult dr = InvSteerUtil.getDensityFromSpacing( kb, oi, loc, newDir2d, d_nearOccPredictPositions );
      // Zero density means the free-flow speed from construction, so it is not recomputed.
      double maxVel = dr.density == 0 ? d_maxSpeed : OccAgent.getMaxVel( kb, oc, dr.density, dir );
      double cost;
      if ( SSEEKSEP )
         cost = Math.min( maxVel*dr.density/1.015, 1 );
      else
         cost = maxVel/d_maxSpeed;
      // The cost is 1 - ratio^2. For example, maxVel at half of d_maxSpeed gives 0.75. The
      // returned speed is always oi.cache.maxVel, not the density-limited one.
      double[] costArr = new double[] {1-cost*cost,oi.cache.maxVel};
      // A culprit is reported only when this move costs more than stopping. The stop cost is
      // computed first with a null callback, so the nested call reports nothing.
      if ( cbCulpAdder != null && dr.occ != null )
      {
         // Note: a stop query compares against its own cost.
         double[] stopCost = dir == null ? costArr : d_cachedStopCost;
         if ( stopCost == null )
            stopCost = getCost( kb, oi, sensor, si, null, frictionless, null );
         if ( costArr[0] > stopCost[0] )
            cbCulpAdder.accept(dr.occ);
      }
      // Only stop costs are cached; direction costs vary per call.
      if ( dir == null )
         d_cachedStopCost = costArr;
      return costArr;
   }
}
