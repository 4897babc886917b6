/*
 * Slides a movement vector along the walls around a point. The constructor takes each wall's
 * normal and contact point from Util.getWallNorm, turns the normal into the two opposite in-plane
 * directions along the wall, and merges walls that share a contact point into one direction pair.
 * slide passes the vector through every pair in turn, each output feeding the next.
 */
package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class WallSlider implements Serializable {

	static final long serialVersionUID = 1L;
	
    private final Point3d d_point;
    private final Predicate<PathChange> d_filter;
    private final Collection<WingedEdge> d_slideWalls;
    private final Pair<Vector2d, Vector2d>[] d_vecs;
    
    public WallSlider(Point3d point, Predicate<PathChange> filter, WingedEdge... slideWalls) {
    	this (point, filter, Arrays.asList(slideWalls));
    }

    public WallSlider(Point3d point, Predicate<PathChange> filter, Collection<WingedEdge> slideWalls) {
    	d_point = point;
		d_filter = filter;
    	d_slideWalls = slideWalls;
        // The tolerant comparator makes walls whose contact points differ by under 1e-6 per axis
        // share one pair, and the map's sorted order is the order in which slide visits the pairs.
        Map<Point3d, Pair<Vector2d, Vector2d>> collector = new TreeMap<>(WallSlider$Point3dComp.INSTANCE);
        // Temp variables
        Vector2d v1 = new Vector2d(), v2 = new Vector2d(), vNorm = new Vector2d();
        
        for (WingedEdge edge : slideWalls) {
        	Pair<Vector3d, Point3d> normAndPoint = Util.getWallNorm(edge, filter, point);
        	Vector3d norm3d = normAndPoint.v1;
        	
        	// Project the 3d vector to 2d.
        	vNorm.set(norm3d.x, norm3d.y);
        	// A quarter turn of the normal: normal (1,0) gives v1 = (0,-1) and v2 = (0,1).
        	v1.set(vNorm.y, -vNorm.x);
        	v1.normalize();
        	v2.set(-v1.x, -v1.y);

        	Pair<Vector2d, Vector2d> vecs = collector.get(normAndPoint.v2);
        	if (vecs == null) {
        		vecs = new Pair<>(new Vector2d(v1), new Vector2d(v2));
        		collector.put(normAndPoint.v2, vecs);
        	} else {
        		int corrections = 0;
        		// A later wall at the same point replaces each stored direction whose dot product
        		// with its normal is below zero with its own matching direction.
        		if (theUtil.lt0(vecs.v1.dot(vNorm), 1e-6)) {
        			vecs.v1.set(v1);
        			corrections++;
        		}
        		if (theUtil.lt0(vecs.v2.dot(vNorm), 1e-6)) {
        			vecs.v2.set(v2);
        			corrections++;
        		}
        	}
        }
        
        d_vecs = theUtil.toArray(collector.values(), Pair.class);
    }

    /**
     * Recomputes every pair from the accepted walls and leaves this slider unchanged.
     */
    public WallSlider tweak(Predicate<WingedEdge> edge) {
    	return new WallSlider(d_point, d_filter, d_slideWalls.stream().filter(edge).collect(Collectors.toList()));
    }
    
	public Predicate<PathChange> getEdgeFilter() {
		return d_filter;
	}

    /**
     * Slides a vector along a geometry
     * @param xyz The vector to slide.
     * @param maintainMagnitude Projects the input vector
     */
    public Vector3d slide(Vector3d xyz, boolean maintainMagnitude) {
    	return slide(xyz, maintainMagnitude, new Vector3d());
    }

    /**
     * Dot product of the x-y components.
     */
    private static double dot2d(Tuple3d v1, Tuple3d v2) {
    	return v1.x * v2.x + v1.y * v2.y;
    }
    
    /**
     * Slides a vector along a geometry
     * @param pos The vector to slide.
     * @param maintainMagnitude Projects the input vector
     * @param out Output
     */
    public Vector3d slide(Vector3d pos, boolean maintainMagnitude, Vector3d out) {
    	if (d_vecs.length == 0)  {
    		out.set(pos);
    		return out;
    	}

    	Vector3d currentPos = pos;
    	Vector2d currentPos2 = new Vector2d(pos.x, pos.y);
        for (Pair<Vector2d, Vector2d> vec : d_vecs) {
        	Vector2d p1 = vec.v1, p2 = vec.v2;
        	// When both cross products are non-negative the vector is kept; otherwise it is
        	// projected onto the pair direction with the larger dot product.
        	double x1 = Util2D.cross(p1, currentPos2), x2 = Util2D.cross(currentPos2, p2);
        	if (theUtil.ge0(x1, 1e-6) && theUtil.ge0(x2, 1e-6)) {
        		// Keep the vector unchanged.
        		out.set(currentPos);
        	} else {
				double dot1 = currentPos2.dot(p1), dot2 = currentPos2.dot(p2);
				// With p2 = -p1, equal dots mean both are zero, which is a vector perpendicular to
				// the wall, so it stops dead.
				if (theUtil.eq(dot1, dot2, 1e-6)) {
					out.set(GeomConstants.VEC3D_ZERO);
				} else if (dot1 >= dot2) {
					out.set(p1.x, p1.y, 0.0);
					if (!maintainMagnitude) {
						out.scale(dot1);
					} else {
						out.scale(currentPos2.length());
					}
				} else {
					out.set(p2.x, p2.y, 0.0);
					if (!maintainMagnitude) {
						out.scale(dot2);
					} else {
						out.scale(currentPos2.length());
					}
				}
        	}

        	currentPos = out;
        	currentPos2.set(currentPos.x, currentPos.y);
        }

        // A result that opposes the input in x-y is replaced by a fresh zero vector, while out
        // still holds the opposed value.
        if (dot2d(pos, out) < 0) {
        	return new Vector3d(0.0, 0.0, 0.0);
        }
        return out;
    }
}
