/*
 * Finds which egress agents overlap a circle or polygon test shape, using a GeomLocator as a
 * coarse bounding-box search and exact shape intersection tests to confirm each candidate. add and
 * update only record an agent in a dirty set, and the locator learns of it when the dirty set is
 * flushed, which every detectOverlap call does before searching. remove acts on the locator at
 * once and also drops the agent from the dirty set, so a later flush cannot re-insert it. Agents
 * matched by the ignore predicate are neither flushed nor reported, so their locator entries can
 * stay stale until a later flush.
 */
package merlin.geom;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.VehicleShape$ShapeType;

import common.geom.Intersect;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * Finds agents whose shapes overlap. Added or updated agents are kept as
 * dirty and pushed into the locator lazily before each search.
 */
public class AgentOverlapDetector
{
  private final GeomLocator d_locator;

  /**
   * Identity-based and kept in insertion order; an agent marked dirty several times is flushed
   * once.
   */
  private Set<EgressAgent> d_dirtyAgents;

  public AgentOverlapDetector(final MerlinData data)
  {
    d_locator = new GeomLocator(data);
    clearDirty();
  }

  private void clearDirty()
  {
    // A fresh set is allocated rather than the old one cleared; the constructor relies on this to
    // create the initial set.
    d_dirtyAgents = new LinkedIdentityHashSet<EgressAgent>();
  }

  public GeomLocator getLocator()
  {
    return d_locator;
  }

  public void add(final EgressAgent a)
  {
    // Same effect as update: the agent reaches the locator only at the next flush.
    d_dirtyAgents.add(a);
  }

  public void update(final EgressAgent a)
  {
    d_dirtyAgents.add(a);
  }

  public void remove(final EgressAgent a)
  {
    // The agent is also dropped from the dirty set, otherwise the next flush would put it back
    // into the locator.
    d_locator.remove(a);
    d_dirtyAgents.remove(a);
  }

  public void updateDirty()
  {
    // Skips allocating a new dirty set when there is nothing to flush.
    if (d_dirtyAgents.isEmpty()) return;
    for (final EgressAgent a : d_dirtyAgents)
    {
      updateDirtyObj(a);
    }
    // Called only after the loop, because replacing the set mid-iteration would lose the
    // iterator's source.
    clearDirty();
  }

  private void updateDirty(final Predicate<EgressAgent> ignorePred)
  {
    if (d_dirtyAgents.isEmpty()) return;
    // When the predicate equals Predicates.alwaysFalse() nothing can be ignored, so the whole set
    // is flushed and replaced without per-agent tests.
    if (ignorePred.equals(Predicates.alwaysFalse()))
    {
      updateDirty();
      return;
    }
    // Ignored agents stay dirty; all others are updated and dropped
    //  from the dirty set.
    final Iterator<EgressAgent> it = d_dirtyAgents.iterator();
    while (it.hasNext())
    {
      final EgressAgent a = it.next();
      if (ignorePred.test(a)) continue;
      updateDirtyObj(a);
      // Removing through the iterator avoids a concurrent-modification failure while the set is
      // being walked.
      it.remove();
    }
  }

  private void updateDirtyObj(final EgressAgent a)
  {
    d_locator.update(a);
  }

  static double getRadius(final EgressAgent a)
  {
    // Half the shoulder width in Geometry.LENGTH_UNIT; a shoulder width of 0.6 gives a radius of
    // 0.3.
    return 0.5 * a.getShoulderWidth().getValue(Geometry.LENGTH_UNIT);
  }

  /**
   * Find other agents that overlap the specified 'me'.
   *  Returns an empty list if none overlap.
   */
  public Collection<EgressAgent> detectOverlap(EgressAgent me)
  {
    // Uses the agent's own shape, position, half shoulder width and angle, checks attached
    // positions, and builds the ignore predicate from the agent with Filters.accept.
    return detectOverlap(me.getProfile().getProperty(OccProfile.PROP_SHAPE),
            me.getLocPoint(),
            0.5 * me.getShoulderWidth().getValue(Geometry.LENGTH_UNIT),
            me.getAngle().getValue(Geometry.ANGLE_UNIT),
            true, Filters.accept(me));
  }

  /**
   * Find other agents that overlap a test shape.
   *  Returns an empty list if none overlap.
   */
  public Collection<EgressAgent> detectOverlap(final OccShape shape,
                                               final Point3d location,
                                               final double radius,
                                               final double angle,
                                               final boolean checkAttachedPositions)
  {
    // With an always-false ignore predicate every dirty agent is flushed and every found agent is
    // tested.
    return detectOverlap(shape, location, radius, angle, checkAttachedPositions, Predicates.alwaysFalse());
  }

  /**
   * Find other agents that overlap a test shape.
   *  Returns an empty list if none overlap.
   */
  public Collection<EgressAgent> detectOverlap(final OccShape shape,
                                               final Point3d location,
                                               final double radius,
                                               final double angle,
                                               final boolean checkAttachedPositions,
                                               final Predicate<EgressAgent> ignorePred)
  {
    // Flushing first makes the locator reflect recent add and update calls before the search.
    updateDirty(ignorePred);
    final ITest<AABox> test;
    Point3d[] shapePts = null;
    if (shape.type.equals(VehicleShape$ShapeType.CYLINDER))
    {
      // A circle test shape is searched by the bounds of a sphere of the given radius around the
      // location.
      test = new SphereSearch(location, radius).getBounds();
    }
    else
    {
      assert (shape.type.equals(VehicleShape$ShapeType.POLYGON));
      // Outer points include attached positions, body points do not; their axis-aligned box is the
      // coarse search test.
      shapePts = (checkAttachedPositions)
              ? shape.vehicleShape.getOuterPoints(location, angle)
              : shape.vehicleShape.getBodyPoints(location, angle);
      test = new AABox(shapePts);
    }

    final Set<EgressAgent> overlapping = new LinkedIdentityHashSet<EgressAgent>();
    // Copied into a final local so the anonymous result handler can read it.
    final Point3d[] finalShapePts = shapePts;
    d_locator.find(test, new IResult<IDisplayableGeomSrc>()
    {
      @Override
      public void mark(final IDisplayableGeomSrc src, final Containment containment)
      {
        assert (src instanceof EgressAgent);
        final EgressAgent a = (EgressAgent) src;
        // Ignored agents are skipped here too, so they are never reported even if the box search
        // finds them.
        if (ignorePred.test(a)) return;
        final OccShape aShape = (OccShape) a.getProfile().getProperty(OccProfile.PROP_SHAPE);
        // The found agent's angle comes from its initial-orientation occupant value, while the
        // test shape's angle is the caller's argument.
        final double aAngle = a.toOccValue(OccProfile.PROP_INIT_ORIENT).getValue(Geometry.ANGLE_UNIT);
        boolean intersects;
        if (aShape.type.equals(VehicleShape$ShapeType.CYLINDER))
        {
          // Found agent is a circle.
          if (shape.type.equals(VehicleShape$ShapeType.CYLINDER))
            intersects = Inter3D.sphereSphereIsect(location, radius, a.getLocPoint(), getRadius(a), 1e-6);
          else
          {
            // Test shape is a CPolygon
            assert (shape.type.equals(VehicleShape$ShapeType.POLYGON));
            intersects = Intersect.circlePoly(a.getLocPoint(), getRadius(a), finalShapePts);
          }
        }
        else
        {
          assert (aShape.type.equals(VehicleShape$ShapeType.POLYGON));
          // The checkAttachedPositions flag applies to the found agent's polygon as well as to the
          // test shape.
          final Point3d[] aShapePts = (checkAttachedPositions)
                  ? aShape.vehicleShape.getOuterPoints(a.getLocPoint(), aAngle)
                  : aShape.vehicleShape.getBodyPoints(a.getLocPoint(), aAngle);
          // Found agent is a CPolygon.
          if (shape.type.equals(VehicleShape$ShapeType.CYLINDER))
          {
            // Test shape is a circle.
            intersects = Intersect.circlePoly(location, radius, aShapePts);
          }
          else
          {
            // Test shape is also a CPolygon; both are treated as coplanar
            intersects = Inter3D.testCoplanarCPolyCPoly(finalShapePts, aShapePts, 1e-6);
          }
        }
        // The identity set keeps an agent once even if the search marks it more than once.
        if (intersects) overlapping.add(a);
      }
    }, GeomLocator.INCLUDE_INVISIBLE);

    // INCLUDE_INVISIBLE lets hidden agents count, while disabled agents are still filtered out by
    // the locator.
    return (overlapping.isEmpty()) ? Collections.<EgressAgent> emptyList() : overlapping;
  }
}
