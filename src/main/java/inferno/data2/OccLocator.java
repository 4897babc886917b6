/*
 * Keeps occupant agents in an R-tree keyed by boxes padded by how far each agent could travel, and
 * answers spatial queries against it. The bulk update refreshes the tree at most once per
 * simulation time. It either rebuilds the tree or reinserts only the agents whose current box has
 * left their stored box. Queries walk the padded boxes, then retest partial hits against each
 * agent's current box, and the overlap queries add an exact body-shape test. The static cylinder
 * tests build ITest instances that combine a Z slab, an infinite vertical cylinder and optional
 * planes into one containment result.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class OccLocator extends RTree<OccAgent> implements Serializable {
	private static final long serialVersionUID = -2774551795712987515L;
	
	/**
	 * Padding spans twenty time steps of travel at the agent's current speed, so an agent can move
	 * for a while before its current box leaves the stored one and needsUpdate asks for a
	 * reinsert.
	 */
	private static final double NUM_PREDICT_TIMESTEPS = 20;
	
	/**
	 * If more than this fraction of agents must be reinserted, the whole tree is rebuilt instead;
	 * with 100 agents the crossover is 63, so 64 or more moved agents trigger a rebuild.
	 */
	private final double d_crossoverFactor = 0.63;
	/**
	 * Starts at the lowest double so the first bulk update runs; a repeated call with the same
	 * time returns without work.
	 */
	private double d_lastUpdateTime = -Double.MAX_VALUE;
	
	public void insert(OccAgent occ, double timeStep) {
		insert(getFuzzyBounds(occ, timeStep), occ);
	}
	
	/**
	 * Reinserts unconditionally, recomputing the padded box from the agent's current position and
	 * velocity.
	 */
	public void update(OccAgent occ, double timeStep) {
		remove(occ);
		insert(occ, timeStep);
	}
	
	public void update(Collection<OccAgent> allOccs, double updateTime, double timeStep) {
		if (updateTime == d_lastUpdateTime) return;
		d_lastUpdateTime = updateTime;
		
		// The cast truncates, so 10 agents give a crossover of 6.
		final int crossover = (int) (allOccs.size()*d_crossoverFactor);
		Collection<OccAgent> updates = getUpdateAgents(allOccs, timeStep, crossover); 
		
		// An empty tree makes getUpdateAgents return every agent, which for any non-empty
		// collection exceeds the crossover and so takes the full rebuild.
		if (updates.size() > crossover) {
			clear();
			for (OccAgent occ : allOccs) {
				insert(occ, timeStep);
			}
		}
		else {
			for (OccAgent occ : updates) {
				remove(occ);
				insert(occ, timeStep);
			}
		}
	}

	private Collection<OccAgent> getUpdateAgents(Collection<OccAgent> allOccs, double timeStep, int crossover) {
		// With an empty tree no agent is stored, so the whole input collection is returned as is.
		if (isEmpty()) return allOccs;
		
		List<OccAgent> updates = new ArrayList<>(allOccs.size());
		
		for (OccAgent occ : allOccs) {
			if (!needsUpdate(occ)) continue;
			
			updates.add(occ);
			if (updates.size() > crossover) {
				//For performance, if crossover is hit, stop checking
				//as other action is required
				break;
			}
		}
		return updates;
	}

	/**
	 * @return true if the occupant is not stored or its current bounds left the stored bounds
	 */
	private boolean needsUpdate(OccAgent occ) {
		AABox oldBox = getBounds(occ);
		if (oldBox == null) return true;
		
		return oldBox.test(occ.getOcc().getBoundingBox(false)) != Containment.INSIDE;
	}
	
	/**
	 * Grows the agent's current box by speed × timeStep × 20 on every side; for speed 1.5 and step
	 * 0.025 the margin is 0.75 in x, y and z, and a stationary agent keeps its plain box.
	 */
	public static AABox getFuzzyBounds(OccAgent occ, double timeStep) {
		AABox bounds = occ.getOcc().getBoundingBox(false);
		final double spread = occ.getVel().length()*timeStep*NUM_PREDICT_TIMESTEPS;
		bounds.set(bounds.getMinX()-spread, bounds.getMinY()-spread, bounds.getMinZ()-spread,
				   bounds.getMaxX()+spread, bounds.getMaxY()+spread, bounds.getMaxZ()+spread);
		return bounds;
	}
	
	/**
	 * Stops the search at the first overlapping agent by throwing CancellationException from the
	 * consumer and catching it here.
	 */
	public boolean occOverlapsOthers(Occupant testOcc, Point3d testPos, double predictDeltaTime) {
		// A one-element array lets the lambda set the flag, since captured locals must be
		// effectively final.
		boolean[] overlaps = new boolean[1];
		try {
			getOverlappingOccs(testOcc, testPos, (OccAgent occ) -> {
				overlaps[0] = true;
				throw new CancellationException();
			});
		}
		catch (CancellationException e) { }
		return overlaps[0];
	}
	
	/**
	 * Uses testOcc's box at testPos as the tree query, skips the agent wrapping testOcc itself by
	 * identity, and passes on only agents whose body shape overlaps testOcc's.
	 */
	public void getOverlappingOccs(Occupant testOcc, Point3d testPos, Consumer<? super OccAgent> occs) {
		find((ITest<AABox>) testOcc.getBoundingBox(testPos, true), (OccAgent occ, Containment c) -> {
			if (occ.getOcc() == testOcc) return;
			if (Inter.shapesOverlap(testOcc.bodyShape, occ.getOcc().bodyShape)) occs.accept(occ);
		});
	}
	
	@Override
	public void find(ITest<AABox> test, IResult<? super OccAgent> result) {
		super.find(test, new IResult<OccAgent>() {
			@Override
			public void mark(OccAgent element, Containment containment) {
				if (containment == Containment.INSIDE) {
					result.mark(element, containment);
				}
				else {
					containment = test.test(element.getOcc().getBoundingBox(true));
					if (containment.positive) result.mark(element, containment);
				}
			}
		});
	}

	/**
	 * The Z range extends below the feet and above the head by searchRange minus the enclosing
	 * radius; for range 2, radius 0.3, z 0 and height 1.8 the padding is 1.7 and the slab is
	 * [-1.7, 3.5].
	 */
	public static ITest<AABox> testCyl(OccAgent occ, double searchRange, Plane3d... convexHullPlanes) {
		final double heightPadd = searchRange - occ.getCollisionShape().getEnclosingRadius();
		final double minZ = (occ.getPos().z - heightPadd);
		final double maxZ = (occ.getPos().z + occ.getOcc().bodyShape.getHeight() + heightPadd);
		return testCyl(occ.getPos(), searchRange*searchRange, minZ, maxZ, convexHullPlanes);
	}
	
	public static ITest<AABox> testCyl(final Point3d center, double searchRangeSq, double minZ, double maxZ, final Plane3d... convexHullPlanes) {
		return (AABox aabox) -> testNearOcc(aabox, center, searchRangeSq, minZ, maxZ, convexHullPlanes);
	}
	
	/**
	 * Any OUTSIDE rejects at once, INSIDE needs all three checks to be INSIDE, and any other mix
	 * is INTERSECTS.
	 */
	private static Containment testNearOcc(AABox aabox, Point3d searchCenter, double searchRangeSq, double minZ, double maxZ, Plane3d... convexHullPlanes) {
		final Point3d minCorner = aabox.getMin();
		final Point3d maxCorner = aabox.getMax();
		
		//Order tests so that early rejection is guaranteed
		int inside = 0;
		
		//test containment between the horizontal planes
		Containment c1 = planesContainAABB(minZ, maxZ, minCorner.z, maxCorner.z);
		if (c1 == Containment.OUTSIDE) return Containment.OUTSIDE;
		if (c1 == Containment.INSIDE) ++inside;
		
		//test containment in the vertical infinite cylinder
		Containment c2 = infCylContainsAABB(minCorner.x, minCorner.y, maxCorner.x, maxCorner.y, searchCenter.x, searchCenter.y, searchRangeSq);
		if (c2 == Containment.OUTSIDE) return Containment.OUTSIDE;
		if (c2 == Containment.INSIDE) ++inside;
		
		Containment c3 = testConvexHull(minCorner, maxCorner, convexHullPlanes);
		if (c3 == Containment.OUTSIDE) return c3;
		if (c3 == Containment.INSIDE) ++inside;
		
		return (inside == 3) ? Containment.INSIDE : Containment.INTERSECTS;
	}
	
	/**
	 * With no planes the hull places no limit and counts as INSIDE; one plane with the box wholly
	 * outside rejects it, and INSIDE needs the box inside every plane.
	 */
	private static Containment testConvexHull(Point3d min, Point3d max, Plane3d... convexHullPlanes) {
		if (convexHullPlanes.length == 0) return Containment.INSIDE;

		Point3d pt = new Point3d();
		int nInside = 0;
		for (int i=0; i<convexHullPlanes.length; ++i) {
			Containment c = testPlane(min, max, convexHullPlanes[i], pt);
			if (c == Containment.OUTSIDE) return c;
			if (c == Containment.INSIDE) ++nInside;
		}
		
		return (nInside == convexHullPlanes.length) ? Containment.INSIDE : Containment.INTERSECTS;
	}
	
	/**
	 * A corner is inside when plane.dot is at most zero; inside corners must run unbroken from
	 * corner 0, so the first change of side returns INTERSECTS, e.g. corners 0 and 1 inside and 2
	 * outside stop at corner 2.
	 */
	private static Containment testPlane(Point3d min, Point3d max, Plane3d plane, Point3d pt) {
		int nInside = 0;
		for (int i=0; i<8; ++i) {
			getPoint(min, max, i, pt);
			if (plane.dot(pt) <= 0) {
				if (nInside != i) return Containment.INTERSECTS;
				++nInside;
			}
			else {
				if (nInside > 0) return Containment.INTERSECTS;
			}
		}
		// Reached only when no corner changed side, so zero inside corners means all eight lie
		// outside.
		if (nInside == 0) return Containment.OUTSIDE;
		assert nInside == 8;
		return Containment.INSIDE;
	}
	
	/**
	 * Bits of i pick the corner: bit 2 selects x, bit 1 y and bit 0 z, with 0 meaning min and 1
	 * max; i = 5 gives (max.x, min.y, max.z).
	 */
	private static void getPoint(Point3d min, Point3d max, int i, Point3d pt) {
		switch (i) {
		case 0:
			pt.set(min.x, min.y, min.z);
			break;
		case 1:
			pt.set(min.x, min.y, max.z);
			break;
		case 2:
			pt.set(min.x, max.y, min.z);
			break;
		case 3:
			pt.set(min.x, max.y, max.z);
			break;
		case 4:
			pt.set(max.x, min.y, min.z);
			break;
		case 5:
			pt.set(max.x, min.y, max.z);
			break;
		case 6:
			pt.set(max.x, max.y, min.z);
			break;
		case 7:
			pt.set(max.x, max.y, max.z);
			break;
		}
	}
	
	/**
	 * @param cminZ
	 * @param cmaxZ
	 * @param argMinZ
	 * @param argMaxZ
	 * @return Implies plane containment if closed intervals [argMinZ, argMaxZ] and [cminZ, cmaxZ] 
	 * intersect. I.e. the two sets of flat, horizontal planes are co-located.
	 */
	private static Containment planesContainAABB(double cminZ, double cmaxZ, double argMinZ, double argMaxZ) {
		// With slab [0, 3], a box Z range of [1, 2] is INSIDE, [2, 4] is INTERSECTS and [4, 5] is
		// OUTSIDE.
		final double tolerance = 1e-9;
		
		if (theUtil.le(cminZ, argMaxZ, tolerance) && theUtil.le(argMinZ, cmaxZ, tolerance)) {
			//intersects, now test if cylinder entire contains test or is merely within an interval
			if (theUtil.le(cminZ, argMinZ, tolerance) && theUtil.le(argMaxZ, cmaxZ, tolerance)) {
				return Containment.INSIDE;
			}
			return Containment.INTERSECTS;
		}
		return Containment.OUTSIDE;
	}
	
	/**
	 * @param minX
	 * @param minY 
	 * @param maxX
	 * @param maxY
	 * @param cx
	 * @param cy
	 * @param radiusSq
	 * @return Tests infinite cylinder with axis parallel to Z axis and radiusSq squared radius of containment.
	 */
	private static Containment infCylContainsAABB(final double minX, final double minY, final double maxX, final double maxY, final double cx, final double cy, final double radiusSq) {		
		// The four XY corners are checked against the squared radius first: all within means
		// INSIDE, and some within means the rectangle crosses the circle.
		final double cminx = cx-minX;
		final double cminy = cy-minY;
		final double cmaxx = cx-maxX;
		final double cmaxy = cy-maxY;
		final double csqMinX = cminx*cminx;
		final double csqMinY = cminy*cminy;
		final double csqMaxX = cmaxx*cmaxx;
		final double csqMaxY = cmaxy*cmaxy;
		final boolean cA = csqMinX + csqMinY <= radiusSq;
		final boolean cB = csqMaxX + csqMaxY <= radiusSq;
		final boolean cC = csqMinX + csqMaxY <= radiusSq;
		final boolean cD = csqMaxX + csqMinY <= radiusSq;
			
		//early rejection
		if (cA && cB && cC && cD) return Containment.INSIDE;
		if (cA || cB || cC || cD) return Containment.INTERSECTS;
		
		// With no corner inside, the circle can still cut an edge or lie within the rectangle, so
		// the squared distance from the axis to the rectangle's nearest point decides; for x [0,
		// 4], y [0, 1], axis (2, 3) and radiusSq 4, only y lies outside, sqDist is 4 and the
		// result is INTERSECTS.
		double sqDist = 0;
		
		//distance from x-axis to cylinder axis
		if (cx < minX) sqDist += csqMinX;
		else if (cx > maxX) sqDist += csqMaxX;

		if (cy < minY) sqDist += csqMinY;
		else if (cy > maxY) sqDist += csqMaxY; 

		return (theUtil.le(sqDist, radiusSq, 1e-12)) ? Containment.INTERSECTS : Containment.OUTSIDE;
	}

	/**
	 * remove agent from results and filter based on another predicate
	 * @param occ to exclude
	 * @param filter to add
	 * @return combined predicate to be used for filtering out the exclude agent but
	 * also filtering on other parameters to pass to find.
	 */
	public static Predicate<OccAgent> exclude(OccAgent occ, Predicate<OccAgent> filter) {
		return Predicates.and(Filters.reject(occ), filter);
	}
}
