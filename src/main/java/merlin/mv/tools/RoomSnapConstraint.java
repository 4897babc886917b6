/*
 * Snaps picks onto egress rooms. Each snap method takes the model read lock, asks
 * RoomToolUtil.findRoomIsects to cast into rooms, and falls back to the optional backup constraint
 * only when no room is hit. The variant that takes existing intersections first keeps those on
 * occupiable objects that pass snapFilter, and only then probes rooms from the first intersection
 * point. transform ignores the matrix and returns this same instance.
 */
package merlin.mv.tools;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * A snap constraint that snaps to rooms, falling back to an optional backup
 * constraint.
 */
public class RoomSnapConstraint implements ISnapConstraint {
  public final MerlinData md;
  public final ISnapConstraint backupConstraint;
  public final Predicate<IsectInfo> snapFilter;

  public RoomSnapConstraint(MerlinData md, ISnapConstraint backupConstraint) {
    // The default filter accepts only face-derived intersections that have a normal supplier
    // returning a vector of nonzero length, so a zero normal is rejected.
    this(md, backupConstraint, info -> {
      if (!info.searchType.fromFace || info.getFaceNormal == null) {
        return false;
      }

      Vector3d n = info.getFaceNormal.get();
      return n.lengthSquared() > 0;
    });
  }

  public RoomSnapConstraint(MerlinData md, ISnapConstraint backupConstraint,
      Predicate<IsectInfo> snapFilter) {
    this.md = md;
    this.backupConstraint = backupConstraint;
    this.snapFilter = snapFilter;
  }

  public ISnapConstraint transform(Matrix4d mat) {
    return this;
  }

  // find room(s) that we're snapping to
  @Override
  public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable poll, Point3d pt, Vector3d dir) {
    // The read lock is held for the whole call, including any delegation to the backup constraint.
    try (MerlinData.ReadLock l = md.lockRead()) {
      Collection<IsectInfo> isects = findRoomIsects(poll, pt, dir);
      if (isects.isEmpty()) {
        // With no backup this returns null, not an empty pair.
        return backupConstraint != null ? backupConstraint.snapRay(poll, pt, dir) : null;
      } else {
        // The first room intersection becomes the snapped point, so the order that
        // GeomUtil.findRooms returns decides which room wins.
        Point3d bestPoint = isects.iterator().next().isectPoint;
        return new Pair<>(bestPoint, isects);
      }
    }
  }

  @Override
  public Collection<IsectInfo> snapPoint(Runnable poll, Point3d pt) {
    try (MerlinData.ReadLock l = md.lockRead()) {
      // A bare point is probed by casting straight down (negative Z) from it.
      Collection<IsectInfo> isects = findRoomIsects(poll, pt, GeomConstants.VEC3D_ZNEG);
      return !isects.isEmpty() ? isects
          : (backupConstraint != null ? backupConstraint.snapPoint(poll, pt) : Collections.emptyList());
    }

  }

  @Override
  public Collection<IsectInfo> snapPoint(Runnable poll, Collection<IsectInfo> origIsects, Vector3d dir) {
    try (MerlinData.ReadLock l = md.lockRead()) {
      // If any filtered isects are part of a room, just return those!
      Collection<IsectInfo> allowed = theUtil.preFilter(origIsects, IsectInfo.class, isect -> {
        // Polling inside the filter lets a cancellation check run once per candidate intersection.
        poll.run();
        return (isect.obj instanceof IEgressOccupiable) && snapFilter.test(isect);
      });
      if (!allowed.isEmpty()) {
        return allowed;
      }

      Vector3d queryDir = dir != null ? dir : GeomConstants.VEC3D_ZNEG;
      // origIsects must be non-empty here, because its first element's point seeds the room probe;
      // a null dir defaults to straight down.
      Collection<IsectInfo> roomIsects = findRoomIsects(poll, origIsects.iterator().next().isectPoint, queryDir);
      if (!roomIsects.isEmpty()) {
        return roomIsects;
      }
      if (backupConstraint != null) {
        Collection<IsectInfo> backupIsects = backupConstraint.snapPoint(poll, origIsects, dir);
        // If the backup finds nothing, the original intersections are returned unchanged; with no
        // backup at all, the result is an empty list instead.
        return !backupIsects.isEmpty() ? backupIsects : origIsects;
      }
      return Collections.emptyList();
    }
  }

  private Collection<IsectInfo> findRoomIsects(Runnable poll, Point3d pt, Vector3d dir) {
    return RoomToolUtil.findRoomIsects(md, poll, pt, dir);
  }

}
