package common.geom;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.delaunay.TriangulatorInfo;
import thunderheadeng.geometry.Inter3D;

public class Intersect
{
    /** Returns true if the circle intersects the polygon. */
    public static boolean circlePoly(Point3d center, double rad, Point3d[] poly)
    {
        // A null or empty polygon never intersects.
        if (poly == null || poly.length == 0) return false;
        
        // A center inside the polygon, within 1e-6, counts as a hit even with radius 0.
        if (Inter3D.pointInPoly(1e-6, center, poly)) return true;
        
        // Squared distances avoid a square root; touching at exactly rad counts as a hit.
        double radSq = Math.pow(rad,2);
        for (int i = 0; i < poly.length; i++)
        {
            Point3d v1 = poly[i];
            // The modulo closes the ring with the edge from the last vertex back to the first.
            Point3d v2 = poly[(i+1)%poly.length];
        
            if (Inter3D.distSqToNearestPtOnLineSeg(v1, v2, center) <= radSq) 
                return true;
        }
        
        return false;
    }
    
    
    /** Gets convex hull of a set of points. Returns an array of Point3d[] representing 
        polygonal hull in order around the points, all at the z of the first point.
        
        If you are expecting to pass in a prism anywhere, just make sure to feed it
        the points on one of the first or last faces. Depth is not represented in this
        calculated hull. */
    public static Point3d[] findConvexHull(Point3d[] pts)
    {
        if (pts == null || pts.length == 0) return null;
        
        Mesh mesh = new Mesh();
        double z = pts[0].z;
        for (Point3d p : pts)
        {
            // Checked only with assertions enabled; otherwise every hull point takes the first
            // point's z.
            assert (p.z == z);
            mesh.addPoint(p.x, p.y);
        }
        
        mesh.triangulateConvexHull(0, 0.0);

        TriangulatorInfo ti = mesh.getOutput(4); 
        
        int[] flatEdges = ti.edges;             
        
        Map<Integer,Integer> edgeSet = new HashMap<>(); 
        
        // Edges are read as consecutive start/end index pairs keyed by start, so the walk below
        // follows each edge to the next. A start with no entry throws NullPointerException on
        // unboxing.
        for (int i = 0; i < flatEdges.length-1; i+=2)
            edgeSet.put(flatEdges[i], flatEdges[i+1]); 
        
        Point3d[] hull = new Point3d[flatEdges.length / 2]; 
        
        Point2d startP = ti.points[flatEdges[0]];
        
        int nextStream = flatEdges[0];  
        
        hull[0] = new Point3d(startP.x, startP.y, z); 
        
        for (int i = 0; i < hull.length-1; i++)
        {
            nextStream = edgeSet.get(nextStream);
            Point2d thisP = ti.points[nextStream]; 
            hull[i+1] = new Point3d(thisP.x, thisP.y, z); 
        }
        
        return hull; 
    }
}
