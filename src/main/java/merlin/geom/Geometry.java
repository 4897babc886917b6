package merlin.geom;

import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * Static 2D and 3D geometry helpers. Lengths, angles and derived quantities are in SI units.
 */
public class Geometry 
{
	
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit ANGLE_UNIT = SI.RADIAN;
	public static final Unit AREA_UNIT = SI.METER.pow(2);
	public static final Unit ACCEL_UNIT = SI.METER.divide(SI.SECOND.pow(2));
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	
	/**
	 * Default tolerance for shortestArc. It is applied to the dot product of the two unit vectors,
	 * not to an angle.
	 */
	public static final double SHORTEST_ARC_EPSILON = 1.0e-5;
	
	public static Path2D.Double pointsToPath(Collection<Point2d> pts)	{
		Path2D.Double p = new Path2D.Double();
		pointsToPath(p, pts);
		return p;
	}
	
	/**Converts a sequence of points to a Path2D, ignoring curve info.*/
	public static void pointsToPath(Path2D.Double p, Collection<Point2d> pts)	{
		// Any earlier content of p is discarded. An empty collection leaves an empty path. The
		// path is never closed, so the last point does not join back to the first.
		p.reset();		
		if(!pts.isEmpty())	{
			Iterator<Point2d> itPt = pts.iterator();
			Point2d pt = itPt.next();
			p.moveTo(pt.x, pt.y);
			while(itPt.hasNext())	{
				pt = itPt.next();
				p.lineTo(pt.x, pt.y);
			}
		}
	}

	/**
	 * Points are rounded to tol before lookup, so points within rounding share one index. A new
	 * index equals the map size, so indices run 0..n-1 in insertion order. This matches the mesh's
	 * point order only while every mesh point is added through this map.
	 */
	private static int addPoint(Point2d p, Map<Point2d, Integer> ptMap, Mesh mesh, double tol)	{
		Integer idx = ptMap.get(p = Util2D.round(p, tol));
		if(idx == null)	{
			idx = ptMap.size();
			mesh.addPoint(p.x, p.y);
			ptMap.put(p, idx);
		}
		return idx;                
	}
	
	/**Calculates the area of the triangle defined by three points*/
	public static double triArea(Point2d a, Point2d b, Point2d c)	{
		return 0.5 * Math.abs(cross(a, b, c));
	}
	
	public static double cross(Point2d a, Point2d b, Point2d c)	{		
		// Twice the signed triangle area, with the sign reversed from (b-a) x (c-a). For example,
		// a=(0,0), b=(1,0), c=(0,1) (counterclockwise) gives -1.
		return b.x*a.y - a.x*b.y + (c.x*b.y - b.x*c.y) + (a.x*c.y - c.x*a.y);
	}
	
	/**@return The cross product (v1 x v2)*/
	public static Vector3d cross(Vector3d v1, Vector3d v2)	{
		Vector3d res = new Vector3d();
		res.cross(v1, v2);
		return res;
	}
	
	/**
	 * Parallel or zero-length inputs give a zero cross product, which cannot be normalized to a
	 * unit vector.
	 */
	public static Vector3d crossN(Vector3d v1, Vector3d v2)	{
		Vector3d res = new Vector3d();
		res.cross(v1, v2);
		res.normalize();
		return res;
	}
	
	/**
	 * One-sided tolerances: lequal(d, -1, eps) holds for any d <= -1 + eps.
	 */
	private static boolean lequal(double v1, double v2, double eps)	{return (v1 - v2) <= eps;}
	private static boolean gequal(double v1, double v2, double eps)	{return (v1 - v2) >= -eps;}
	
	public static Vector3d getPlaneVec(Vector3d normal)	{
		// Always returns a unit vector with z = 0.
		if(normal.x == 0 && (normal.y ==0 || normal.z == 0))
			return new Vector3d(1.0, 0.0, 0.0);
		else if(normal.y == 0 && normal.z == 0)
			return new Vector3d(0.0, 1.0, 0.0);
		else	{
			// Holds because x == 0 with y == 0 is caught by the first branch.
			assert(normal.x != 0 || normal.y != 0);
			double c2 = normal.x/Math.sqrt(normal.y*normal.y + normal.x*normal.x);
			double c1 = -normal.y/Math.sqrt(normal.y*normal.y + normal.x*normal.x);
			// c1 and c2 satisfy c1^2 + c2^2 = 1. For example, normal (1,-1,0) gives (0.707, 0.707,
			// 0).
			return new Vector3d(c1, c2, 0.0);
		}
	}
	
	/**Calculates the Quaternion that represents the rotation of vFrom to vTo,
	 * thereby ensuring minimum motion, using the default tolerance.
	 * @param vFrom Unit vector from which we're rotating.
	 * @param vTo Unit vector to which we're rotating.
	 * @param perpPlaneVec Rotation axis used if the vectors are opposite; may be null.
	 * @return The Quaternion that represents the shortest arc from vFrom to vTo.
	 */
	public static Quat4d shortestArc(Vector3d vFrom, Vector3d vTo, Vector3d perpPlaneVec)	{
		return shortestArc(vFrom, vTo, perpPlaneVec, SHORTEST_ARC_EPSILON);
	}
	
	public static Quat4d shortestArc(Vector3d vFrom, Vector3d vTo)	{
		return shortestArc(vFrom, vTo, null, SHORTEST_ARC_EPSILON);
	}
	
	public static Quat4d shortestArc(Vector3d vFrom, Vector3d vTo, double eps)	{
		return shortestArc(vFrom, vTo, null, eps);
	}
	/**Calculates the shortest arc between two unit vectors.
	 * @param vFrom The first unit vector.
	 * @param vTo The second unit vector.
	 * @param perpPlaneVec In case the vectors are opposite from each other, this is the
	 * vector around which we rotate. If null, one is derived from vFrom.
	 * @param eps Tolerance within which we consider vectors to be the same or opposite.
	 * @return A Quaternion that represents the shortest arc from vFrom to vTo.
	 */
	public static Quat4d shortestArc(Vector3d vFrom, Vector3d vTo, Vector3d perpPlaneVec, double eps)
	{
		// Both inputs must be unit vectors for d to be the cosine used below.
		final Vector3d v1 = vFrom, v2 = vTo;
		//Dot returns the cosine of the angle between the two.
		double d = v1.dot(v2);
		if( lequal(d, -1, eps) )	{
			if(perpPlaneVec == null)	{
				//Just pick a vector in the plane.
				perpPlaneVec = getPlaneVec(vFrom);
			}
			// A quaternion with w = 0 is a 180-degree turn about perpPlaneVec. It is a unit
			// quaternion only if perpPlaneVec is a unit vector.
			return new Quat4d(perpPlaneVec.x, perpPlaneVec.y, perpPlaneVec.z, 0.0 );
		} 
		else if( gequal(d, 1, eps) ) 
			//Close enough that we can just say they're the same, meaning rotation is identity
			return new Quat4d(0.0, 0.0, 0.0, 1.0);
		else 	{
			Vector3d c = new Vector3d();
			c.cross(v1, v2);
			//The angle between is given, and we then create the shortest
			//arc by rotating around the common perpendicular.
			double s = Math.sqrt( ( 1.0 + d ) * 2.0 );
			double invs = 1.0 / s;			
			return new Quat4d(c.x * invs, c.y * invs, c.z * invs, s * 0.5 );
		}
	}
	
	/**	
	 * @return Returns the xform matrix that rotates the parent plane's normal onto the
	 * local plane's normal and translates by the difference of the plane offsets.
	 */
	public static Matrix4d getPlaneToPlaneXform(Plane3d planeParent, Plane3d planeLocal)	{
		Vector3d v1 = new Vector3d(planeParent.x, planeParent.y, planeParent.z);
		Vector3d v2 = new Vector3d(planeLocal.x, planeLocal.y, planeLocal.z);
		Quat4d q = shortestArc(v1, v2);
		//Distance of parent plane from coplanar origin. Presuming x,y,z is the normal, and thus
		//computing the distance along that normal.
		double d1 = -planeParent.w, d2 = -planeLocal.w;
		// v2 is scaled only after shortestArc, which needs it as a unit normal. The translation is
		// the local normal times the offset difference.
		v2.scale(d2 - d1);		
		Matrix4d m = new Matrix4d();
		// Sets rotation from q with zero translation. The three lines below then fill in the
		// translation column.
		m.set(q);
		m.m03 = v2.x;
		m.m13 = v2.y;
		m.m23 = v2.z;
		return m;
	}
	
	/**Calculates a transformation matrix to go into a the local coordinate system defined by a plane.
	 * That is, converts a coordinate from the root/world origin to the origin resident in the 
	 * plane's coordinate system.
	 * @param plane Plane whose local descriptors we're calculating.
	 * @return A transform to get into the local coordinates of the plane.
	 */
	public static Matrix4d getWorldToLocalXform(Plane3d plane)	{
		return Util.getWorldToLocalXform(plane);
	}
	
	public static Matrix4d getLocalToWorldXform(Plane3d plane)	{return Util.getLocalToWorldXform(plane);}
	public static Plane3d getPlane(Matrix4d m)	{return Util.getPlane(m);}
	
	private void testPlane(Vector3d normal, double d)	{
		normal.normalize();
		testPlane(new Plane3d(normal.x, normal.y, normal.z, -d));
	}
	private void testPlane(double a, double b, double c, double d)	{
		testPlane(new Plane3d(a, b, c, d));
	}
	private static Matrix4d s_scaleMat1 = Util.scaleMat(-.34, 34.5, -24.4);
	private static Matrix4d s_scaleMat2 = Util.scaleMat(-.34, 34.5, -.244);
	private static Matrix4d s_scaleMat3 = Util.scaleMat(-.34, 34.5, .244);
	private static Matrix4d s_scaleMat4 = Util.scaleMat(-.34, 34.5, 24.4);

	/**
	 * Prints a plane before and after a round trip through getLocalToWorldXform and getPlane, so
	 * the two can be compared by eye.
	 */
	private void testPlane(Plane3d startPlane)	{
		System.out.println("*****normal test*******");
		testPlane1(startPlane);
		System.out.println("*****random test*******");
		for(int i=0; i<1; ++i)
			testPlane1(randomlyTransformPlane(startPlane));
	}
	
	private void testPlane1(Plane3d plane)	{
		System.out.println("plane1: " + plane);
		Matrix4d m = getLocalToWorldXform(plane);
		Plane3d plane2 = getPlane(m);
		System.out.println("plane2: " + plane2);	
	}
	
	private Plane3d randomlyTransformPlane(Plane3d startPlane)	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		int xos = 10;
		for(int i=0; i<xos; ++i)	{
			// round(random*3) yields 0 with probability 1/6, 1 with 1/3, 2 with 1/3 and 3 with
			// 1/6. Values 2 and 3 both rotate, giving translate 1/6, scale 1/3 and rotate 1/2.
			int op = (int) Math.round(Math.random() * 3);
			if(op ==0)	{//translate
				Matrix4d mOp = Util.translateMat(Math.random() * 50 -25, Math.random() * 50 - 25, Math.random() * 50 -25);
				// mul post-multiplies, so the last op chosen is the first applied to a point.
				m.mul(mOp);
			}
			else if(op ==1)	{//scale
				// Factors lie in [-1.5, 1.5), so a scale may mirror or come close to collapsing an
				// axis.
				Matrix4d mOp = Util.scaleMat(Math.random() * 3.0 - 1.5, Math.random() * 3 -1.5, Math.random() * 3.0 - 1.5);
				m.mul(mOp);
			}
			else {//rotate
				Matrix4d mOp = Util.rotMat(Math.random() * 2.0 - 1, Math.random() *2.0 -1, Math.random()*2.0 -1, Math.random() * 2.0 * Math.PI - Math.PI);
				m.mul(mOp);
			}
		}
				
		return startPlane.transformBy(m);	
	
	}
	
	/**Calculates an interval on an edge restricted to a parameter range.
	 * The result may not be the full specified span and may be null.
	 * @param edge Edge on which we're testing.
	 * @param t0 Start parameter
	 * @param t1 End parameter
	 * @param startParam Start of the allowed parameter range.
	 * @param endParam End of the allowed parameter range.
	 * @param minLen The minimum acceptable length.
	 * @param closed If true, the interval keeps its length (limited to the range) and is
	 * 	shifted to lie within the range.<br>
	 * Otherwise, we simply trim off whatever lay outside the specified range.
	 * @return Returns an interval along the curve that fits based upon the specified
	 * range and returns null if no such interval exists.
	 */
	public static double[] getEdgeSegment(LineSeg edge, double t0, double t1,
			double startParam, double endParam,		
			double minLen, boolean closed)	
	{
		//Ensure t0 < t1
		double[] ts = Util.rectify(new double[]{t0, t1});
		t0 = ts[0];
		t1 = ts[1];
		// Converts minLen to parameter units. For example, 0.5 on a 10 m edge gives 0.05. A
		// positive minLen on a zero-length edge yields infinity, so every interval is rejected.
		double epsParam = minLen / edge.length();
		// An interval that only touches the range at an end counts as outside.
		if(t1 <= startParam || t0 >= endParam)
			return null;
		if(closed)	{
			final double range = endParam - startParam;
			//Restrict the length of our section so that it fits within the specified range.
			double defLen = t1 - t0;
			if(defLen > range)	{defLen = range;}
			// The 1e-6 parameter floor applies even when minLen is 0.
			if(defLen < 1e-6 || defLen < epsParam)	{return null;}
			// Shifting keeps the length. With range [0,1], [0.8,1.3] becomes [0.5,1.0]. If both
			// ends lie outside, defLen equals the range and the result is [startParam, endParam].
			if(t1 > endParam)	{//shift back to the end
				t1 = endParam;
				t0 = t1 - defLen;
			}
			else if(t0 < startParam)	{//shift forward to the start
				t0 = startParam;
				t1 = t0 + defLen;
			}			
			return new double[]{t0, t1};
		}
		//Otherwise, we simply clamp to the specified range and then check for
		//sufficiency.
		t0 = Util.clampT(t0, startParam, endParam);
		t1 = Util.clampT(t1, startParam, endParam);
		if(t0 == t1)	{return null;}
		double len = t1 - t0;
		if(len < 1e-6 || len < epsParam)	{return null;}		
		return new double[]{t0, t1};
	}
}
