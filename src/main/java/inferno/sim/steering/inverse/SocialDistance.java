package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Keep some distance from other movers.
 */
public class SocialDistance implements Serializable
{
   static final long serialVersionUID = 1L;

   public static final int FILTERID = -1348979970;
   /**
    * Shrinks the comfort radius for neighbours without the higher-priority flag whenever any
    * flagged neighbour is present.
    */
   private static final double HPRIOR_FACTOR = theUtil.getSystemDouble( "SocialDistance.HPRIOR_FACTOR", 0.5 );
   /**
    * Squared once because it is compared against squared distances.
    */
   private static final double HPRIOR_FACTOR_SQ = HPRIOR_FACTOR*HPRIOR_FACTOR;
   private static final double MIN_BACKWARD_FACTOR = theUtil.getSystemDouble( "SocialDistance.MIN_BACKWARD_FACTOR", 0.5 );
   private static final int METHOD_IX = theUtil.getSystemInt( "SocialDistance.METHOD", Method.MIN_DIST.ordinal() );
   /**
    * An index at or past the enum size falls back to AVG_DIST. The enum order defines the property
    * values.
    */
   public static final Method METHOD = METHOD_IX >= Method.values().length? Method.AVG_DIST: Method.values()[METHOD_IX];
   
   private final ArrayList<NearOccInfo> d_nearOccPredictPositions = new ArrayList<>();
   private final ArrayList<OccAgent> d_highCostOccs = new ArrayList<>();
   /**
    * HashMap with vecmath keys matches by component values, and the null key holds the stop entry.
    * Mutating a key after insertion breaks lookup.
    */
   private final Map<Vector3d,DirCost> d_costs = new HashMap<>();
   /**
    * Keyed by reference, so each agent's social distance is computed once per instance.
    */
   private final Map<OccAgent,Double> d_cachedSocialDist = new IdentityHashMap<>();

   public SocialDistance( KB kb, OccInfo oi, SeekInfo si, Senses sensor )
   {
      double predictTime = getPredictTime( oi );
      for ( OccAgent o: sensor.getNearOccs(FILTERID, oi) )
      {
         // Neighbours with zero social distance are never stored, so they affect no cost.
         if ( getSocialDist(kb,oi,o) == 0 ) continue;
         Point3d predPosO = Util3D.add(o.getPos(), Util3D.scale(o.getVel(), predictTime));
         // The flag is set when InvSteerUtil.compare returns a positive value.
         boolean oHigher = InvSteerUtil.compare(kb,oi,o) > 0;
         d_nearOccPredictPositions.add( new NearOccInfo(o,predPosO,oHigher) );
      }
   }
   
   public int getSeekSampleOptions()
   {
      if ( isDistancing() )
         return 4;
      else
         return 0;
   }
   
   public boolean isDistancing()
   {
      return !d_nearOccPredictPositions.isEmpty();
   }

   public boolean separateFrom( KB kb, OccInfo oi, OccAgent other )
   {
      return getSocialDist(kb,oi,other) != 0;
   }
   
   private double getSocialDist( KB kb, OccInfo oi, OccAgent other )
   {
      // A result of 0.0 is cached too, so a failed separation check is not repeated.
      return d_cachedSocialDist.computeIfAbsent( other, o_ ->
      {
         int priorOIO = InvSteerUtil.compare( kb, oi, o_ );
         if ( !InvSteerUtil.canSeparate(kb,oi,null,o_,priorOIO,false) )
            return 0.0;
         else if ( oi.oa.isAssisting(kb,o_) )
            return 0.0;
         else
            return (double)oi.oa.getSocialDistance( o_ );
      });
   }

   /** Computes the cost of each of the given directions; a null entry stands for stopping. */
   public void init( KB kb, OccInfo oi, Senses sensor, SeekInfo si, List<Vector3d> dirs )
   {
      if ( d_nearOccPredictPositions.isEmpty() ) return;
      Occupant oc = oi.oa.getOcc();
      double predictDist = oi.cache.maxVel*getPredictTime(oi);
      double maxComfDist = oi.oa.getOcc().socialDist;
      double maxComfDistSq = maxComfDist*maxComfDist;
      // For example, socialDist 2 with factor 0.5 gives radius 1 and squared radius 1.
      final double maxComfDistSqH = maxComfDistSq*HPRIOR_FACTOR_SQ;
      // Bit i is set if neighbour i falls inside its radius for any evaluated direction; the bits
      // accumulate across directions.
      final BitSet highCost = new BitSet( d_nearOccPredictPositions.size() );
      boolean anyHPrior = d_nearOccPredictPositions.stream().anyMatch( near -> near.higherPrior );
      BiFunction<Vector3d,DirInfo,DirInfo> eval = ( dir,noDirInfo ) ->
      {
         Point3d futureLoc;
         if ( dir == null )
            // TODO: how about neighbors who are heading towards our stationary position,
            // but they're not heading in our direction? Shouldn't they be postponed?
            futureLoc = oc.loc;
         else
            futureLoc = Util3D.add( oc.loc, Util3D.scale(dir,predictDist) );
         ToDoubleFunction<NearOccInfo> calcSqDist = nearBdy ->
         {
            OccAgent occ = nearBdy.occ;
            if ( nearBdy.higherPrior && !occ.isWaiting(kb) )
            {
               // Separation from higher priorities depends on the direction of travel.
               Vector3d avoidForbiddenDir = IdleSeparation.getAvoidDir(kb,occ,oi.priority);
               // When the dot product is positive, distance is measured to the line through the
               // neighbour's predicted position along its avoid direction, not to the point.
               if ( Util.dot2d(avoidForbiddenDir,Util.vector2d(occ.getPos(),oi.oa.getPos())) > 0 )
               {
                  // If other occ has potential to push, then restrict to 
                  // future velocities out of forbidden dir of other occ
                  // from future loc of us.
                  return Inter2D.distSqToNearestPtOnLine(nearBdy.projPos.x,nearBdy.projPos.y,
                     avoidForbiddenDir.x,avoidForbiddenDir.y,futureLoc.x,futureLoc.y);
               }
            }
            return futureLoc.distanceSquared( nearBdy.projPos );
         };
         double comfort = 0; OccAgent me = null;
         double maxVel = oi.cache.maxVel;
         switch ( METHOD )
         {
            case AVG_DIST:
               // Minimize out-of-social-distance-area distances.
               int nComfort = 0;
               double minComfDistSq = Double.POSITIVE_INFINITY;
               for ( int i=0; i<d_nearOccPredictPositions.size(); i++ )
               {
                  NearOccInfo nearBdy = d_nearOccPredictPositions.get(i);
                  double distSq = calcSqDist.applyAsDouble(nearBdy);
                  if ( distSq < maxComfDistSq )
                  {
                     highCost.set(i);
                     comfort += Math.sqrt(distSq);
                     nComfort++;
                     if ( distSq < minComfDistSq )
                     {
                        me = nearBdy.occ;
                        minComfDistSq = distSq;
                     }
                  }
               }
               // Null means no neighbour is within range. Such a direction gets no entry and later
               // costs 0.
               if ( nComfort == 0 )
                  return null;
               
               // Get the average among all the measured costs.
               comfort /= nComfort;
               
               break;
               
            case MIN_DIST:
               // Maximize all comfort distances.
               Vector3d tmp = new Vector3d();
               double minComfort = Double.POSITIVE_INFINITY;
               for ( int i=0; i<d_nearOccPredictPositions.size(); i++ )
               {
                  NearOccInfo nearBdy = d_nearOccPredictPositions.get(i);
                  double distSq = calcSqDist.applyAsDouble(nearBdy);
                  // The shrunken radius applies only to unflagged neighbours, and only while a
                  // flagged one exists.
                  double maxDistSq = (anyHPrior && !nearBdy.higherPrior)? maxComfDistSqH: maxComfDistSq;
                  if ( si.seekDir != null )
                  {
                     tmp.sub( nearBdy.projPos, futureLoc );
                     Util3D.safeNormalize(tmp,1e-6);
                     if ( Util.dot2d(tmp,si.seekDir) < 0 )
                     {
                        // The minimum acceptable spacing is reduced to MIN_BACKWARD_FACTOR times the
                        // comfortable social distance maxComfDist when we try to move at right angles
                        // to the preferred direction, but remains at maxComfDist when we try to move
                        // head on into the near occ.
                        double revTurnRad = Math.abs( Util2D.sAngle(si.seekDir.x,si.seekDir.y,tmp.x,tmp.y) );
                        // The factor interpolates linearly from 1 at pi/2 to MIN_BACKWARD_FACTOR
                        // at pi. With 0.5, an angle of 3pi/4 gives 0.75, so the squared limit
                        // scales by 0.5625.
                        double bwdFactor = KnownFuncs.linInterp( Math.PI/2, 1, Math.PI, MIN_BACKWARD_FACTOR, revTurnRad );
                        maxDistSq *= bwdFactor*bwdFactor;
                     }
                  }
                  if ( distSq < maxDistSq )
                  {
                     highCost.set(i);
                     // The ratio lies in [0,1); smaller means closer, and the smallest over
                     // neighbours becomes the comfort.
                     double distRatio = Math.sqrt(distSq/maxDistSq);
                     if ( distRatio < minComfort )
                     {
                        me = nearBdy.occ;
                        minComfort = distRatio;
                     }
                  }
               }
               if ( me == null )
                  return null;
               
               comfort = minComfort;
               
               // If direction is not preferred, then reduce max speed according to comfort.
               if ( dir != null && si.seekDir != null
                    && theUtil.lt0(si.seekDir.dot(dir),1e-6) )
               {
                  // TODO this needs more work so that it properly concentrates all possible speeds
                  // just between 0 and maxVel in direction "dir".
                  maxVel = maxVel*(1-comfort);
               }
               
               break;
               
            case AVG_INV_COST:
               // Maximize out-of-social-distance-area distances.
               int nCost = 0;
               double maxCostDistSq = Double.POSITIVE_INFINITY;
               for ( int i=0; i<d_nearOccPredictPositions.size(); i++ )
               {
                  NearOccInfo nearBdy = d_nearOccPredictPositions.get(i);
                  double distSq = calcSqDist.applyAsDouble(nearBdy);
                  if ( distSq < maxComfDistSq )
                  {
                     highCost.set(i);
                     double cost = Math.sqrt(distSq)/maxComfDist;
                     comfort += cost;
                     nCost++;
                     if ( distSq < maxCostDistSq )
                     {
                        me = nearBdy.occ;
                        maxCostDistSq = distSq;
                     }
                  }
               }
               if ( nCost == 0 )
                  return null;
               
               // Get the average among all the measured costs.
               comfort /= nCost;

               break;
         }
         return new DirInfo( dir, comfort, maxVel );
      };

      // Pre-compute noDirInfo, which is used below.
      DirInfo noDirInfo = null;
      // The stop direction is evaluated once, ahead of the others, so it joins the normalization
      // set.
      if ( dirs.stream().anyMatch( d -> d == null ) )
         noDirInfo = eval.apply( null, null );
      
      List<DirInfo> dirInfoList = new ArrayList<>();
      if ( noDirInfo != null )
         dirInfoList.add( noDirInfo );
      for ( Vector3d dir: dirs )
      {
         if ( dir == null ) continue;
         DirInfo dirInfo = eval.apply( dir, noDirInfo );
         if ( dirInfo != null )
            dirInfoList.add( dirInfo );
      }
      
      // Nothing is stored, so every direction later costs 0.
      if ( dirInfoList.isEmpty() ) return;
      
      // Store a reference to all occs that reduce a direction's comfort.
      d_highCostOccs.ensureCapacity( highCost.cardinality() );
      for ( int i=0; i<d_nearOccPredictPositions.size(); i++ )
         if ( highCost.get(i) ) 
            d_highCostOccs.add( d_nearOccPredictPositions.get(i).occ );
      
      // Linearly apply the direction info to the [0,1] cost interval.
      double[] minMaxComfort = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
      for ( DirInfo dirInfo: dirInfoList )
      {
         if ( dirInfo.comfort < minMaxComfort[0] ) minMaxComfort[0] = dirInfo.comfort;
         if ( dirInfo.comfort > minMaxComfort[1] ) minMaxComfort[1] = dirInfo.comfort;
      }
      double range = minMaxComfort[1] - minMaxComfort[0];
      // Equal comfort everywhere stores no entries, so all directions cost 0.
      if ( range == 0 ) return;
      double scale = 1/range;
      for ( DirInfo dirInfo: dirInfoList )
      {
         // Highest comfort maps to cost 0 and lowest to 1. For example, comforts 0.2, 0.6 and 1.0
         // give costs 1, 0.5 and 0.
         double cost = 1 - (dirInfo.comfort - minMaxComfort[0])*scale;
         double maxVel = dirInfo.maxVel;
         d_costs.put( dirInfo.dir, new DirCost(new double[] { cost, maxVel }) );
      }
   }

   public static double getSensingRadius( KB kb, OccInfo oi )
   {
      double maxComfDist = oi.oa.getOcc().socialDist;
      // A NaN social distance disables sensing.
      if ( Double.isNaN(maxComfDist) )
         return 0;
      double predictTime = getPredictTime( oi );
      double predictDist = oi.cache.maxVel*predictTime;
      // For example, socialDist 1.5, maxVel 1.2 and reacTime 0.5 give 1.5 + 2*0.6 = 2.7.
      return maxComfDist + 2*predictDist;
   }

   private static double getPredictTime( OccInfo oi )
   {
      return oi.oa.getOcc().reacTime*1.0;
   }
   
   /**
    * Return {cost, maxVel} of moving in chosen direction.
    */
   public double[] getCost( KB kb, OccInfo oi, Senses sensor, SeekInfo si, Vector3d dir, 
                            Consumer<OccAgent> cbCulpAdder )
   {
      // A null dir looks up the stop entry. Keys match by vector value, not identity.
      DirCost r = d_costs.get(dir);
      if ( r != null )
      {
         if ( cbCulpAdder != null )
         {
            for ( OccAgent o: d_highCostOccs )
            {
               Vector3d dirToOther = Util3D.vector(oi.oa.getPos(),o.getPos());
               // When stopping, or for a neighbour at the same position, it is kept; others are
               // skipped unless strictly ahead of dir.
               if ( dir != null && Util3D.safeNormalize(dirToOther,0) != 0
                    && !theUtil.gt0(dirToOther.dot(dir),1e-6) )
                  // Reject this occ if it is pointing away from direction.
                  continue;
               cbCulpAdder.accept( o );
            }
         }
         return r.cost;
      }
      
      // No cost was computed for this direction.
      return new double[] { 0, oi.cache.maxVel };
   }
}
