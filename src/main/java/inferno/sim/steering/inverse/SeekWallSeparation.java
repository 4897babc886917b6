/*
 * Scores how far a candidate move would bring the occupant inside a clearance band around nearby
 * walls, returning {cost, maxVel}. The constructor fixes the preferred direction from the seek
 * curve's starting tangent. getCost then picks a test location: the projected position one
 * reaction time ahead for a move, or the current location for a stop. It finds the closest wall
 * point ahead of that location within the clearance radius, and turns the distance to it into a
 * clamped linear cost. getWallSensingRadius gives the range over which walls are gathered.
 */
package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class SeekWallSeparation implements Serializable
{
   static final long serialVersionUID = 1L;
   
   private final double d_maxSpeed;
   private final Vector2d d_preferredDir2d;
   
   public SeekWallSeparation( KB kb, OccInfo oi, SeekInfo si, Senses sensor )
   {
      Vector3d preferredDir = si.seekCurve.getTangent( 0 );
      preferredDir.normalize();
      d_maxSpeed = OccAgent.getMaxVel( kb, oi.oa.getOcc(), 0, preferredDir );
      d_preferredDir2d = new Vector2d( preferredDir.x, preferredDir.y );
      Util2D.safeNormalize( d_preferredDir2d, 1e-9 );
   }

   public static double getWallSensingRadius( KB kb, OccInfo oi, double tol )
   {
      // Sums the body's enclosing radius, the boundary layer and the distance covered at current
      // speed in one reaction time.
      return oi.shapeGeom.getEnclosingRadius() 
             + InvSteerUtil.getBoundaryLayer( kb, oi )
             + oi.cache.currVel*oi.oa.getOcc().reacTime;
   }
   
   /**
    * Return {cost, maxVel} of moving in chosen direction.
    * Returns cost = 0 if no nearby walls.
    * dir = null, indicates imminent stop or "return to course".
    */
   public double[] getCost( KB kb, OccInfo oi, Senses sensor, SeekInfo si, Vector3d dir, boolean frictionless )
   {
      Occupant oc = oi.oa.getOcc();
      Point3d loc;
      Vector2d dir2d;
      if ( dir == null )
      {
         // Stop or return-to-course queries are tested at the current location, facing the
         // preferred direction.
         loc = oc.loc;
         dir2d = d_preferredDir2d;
         if ( dir2d.lengthSquared() == 0 ) // Already stationary.
            return new double[] { 0, oi.cache.maxVel };
      }
      else
      {
         dir2d = new Vector2d( dir.x, dir.y );
         // A direction with no horizontal length is treated as a stop and costs nothing.
         if ( Util2D.safeNormalize(dir2d,1e-9) == 0 ) // stop?
            return new double[] { 0, oi.cache.maxVel };
         // Directions pointing against the preferred one cost the full 1 unless movement is
         // frictionless or the body is a polygon shape.
         if ( !frictionless && theUtil.lt0(dir2d.dot(d_preferredDir2d),1e-6) )
         {
            if ( !(oi.oa.getOcc().bodyShape instanceof PolygonShape) )
               // Sharp turn not allowed.
               return new double[] { 1, oi.cache.maxVel };
         }
         // Move forward with current speed. Whatever happens over the next reacTime,
         // we will use the next reacTime to stop.
         loc = Util3D.add( oc.loc, Util3D.scale(dir,oi.cache.maxVel*oc.reacTime) ); 
      }
      var nearSurfaces = sensor.getNearWalls( kb, oi );
      WingedEdge closestSurface = null;
      Point3d closestBdyPoint = null;
      double closestDistSq;
      
      // Obey a minimum clearance distance from the surrounding walls.
      double bdyLayer = InvSteerUtil.getBoundaryLayer( kb, oi );
      double clearance = bdyLayer + oi.oa.getGeomCollisionShape( kb, true, oi.tightGeometry ).getEnclosingRadius();
      // The search radius starts at the clearance, so walls beyond it are never chosen and the
      // move costs 0.
      closestDistSq = clearance*clearance;
      
      Vector3d vToBdyPoint = new Vector3d();
      for ( int i=0,n=nearSurfaces.size(); i<n; i++ )
      {
         WingedEdge bdy = nearSurfaces.get(i);
         Point3d v1 = bdy.v1().p, v2 = bdy.v2().p;
         double bdyDistSq = Inter2D.distSqToNearestPtOnLineSeg( v1.x,v1.y,v2.x,v2.y, loc.x,loc.y );
         // Ties are resolved by the order of the wall list, because only strictly closer segments
         // replace the current choice.
         if ( bdyDistSq >= closestDistSq ) continue;
         double t = Inter2D.nearestTOnLineSeg( loc.x,loc.y, v1.x,v1.y,v2.x,v2.y );
         Point3d p = Util3D.linesegPoint( v1, v2, t );
         // Ignore wall points lying behind the direction of travel.
         vToBdyPoint.sub(p,loc);
         // Wall points behind dir2d are skipped, so a wall the occupant is moving away from adds
         // no cost.
         if ( vToBdyPoint.x*dir2d.x + vToBdyPoint.y*dir2d.y < -1e-6 ) continue;
         closestBdyPoint = p;
         closestDistSq = bdyDistSq;
         closestSurface = bdy;
      }
      if ( closestSurface == null )
         return new double[] { 0, oi.cache.maxVel };
      double falloff = 2;
      double r = oi.shapeGeom.getNearDist2d( closestBdyPoint );
      // With falloff 2 this is 2 - r/bdyLayer. For bdyLayer 0.5, r of 1 gives 0, r of 0.5 gives 1,
      // and r of 0 gives 2, which the clamp cuts to 1.25.
      double cost = falloff/(falloff-1) - 1/(bdyLayer*(falloff-1))*r;
      cost = Util.clampT(cost,0,1.25);
      return new double[] { cost, oi.cache.maxVel };
   }
}
