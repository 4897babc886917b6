/*
 * Helpers for elevator travel: measure the offset between a travel node and a pickup node by the
 * minimum corners of their bounding boxes, give pickup doors an occupancy-based closing estimate,
 * and supply the default door time estimate.
 */
package inferno.elevator;

import inferno.data2.ANode;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;

public class ElevatorUtil {
  /**
   * Each door of the pickup node gets a VariableOccSize estimate with maxCapacity as nominal load,
   * which keeps the door shut to a group that does not fit.
   */
  public static void processLevelForPickup(ElevatorLevel pickupLevel, int maxCapacity) {
    // Set any doors that start from the level node to be closed for believed occupant size
    for (ANode elNode : pickupLevel.pickupNode.getDoors()) {
      elNode.setClosed(new ITimeEstimate$VariableOccSize(pickupLevel.pickupNode, maxCapacity, elNode.doorQueue));
    }
  }

  /**
   * The vector runs from the travel node's minimum corner to the pickup node's minimum corner.
   */
  public static Vector3d getTeleportVector(ANode d_travelNode, ANode d_pickupNode) {
    AABox travelBounds = d_travelNode.getGeometryBounds();
    AABox pickupBounds = d_pickupNode.getGeometryBounds();
    return Util3D.vector(travelBounds.getMin(), pickupBounds.getMin());
  }
  
  public static double getSignedTeleportDist(ANode d_travelNode, ANode d_pickupNode) {
    Point3d from = d_travelNode.getGeometryBounds().getMin();
    Point3d to = d_pickupNode.getGeometryBounds().getMin();
    // The sign comes only from z: moving from (0,0,0) to (0,0,-3) gives -3, and equal z gives 0
    // even if the corners are apart horizontally.
    return from.distance(to) * Math.signum(to.z - from.z);
  }

  public static double getAbsTeleportDist(ANode d_travelNode, ANode d_pickupNode) {
    Point3d from = d_travelNode.getGeometryBounds().getMin();
    Point3d to = d_pickupNode.getGeometryBounds().getMin();
    return from.distance(to);
  }

  public static ITimeEstimate getDefaultTimeEstimate(ElevatorLevel d_pickupLevel) {
    return new ElevatorDoorTimeEstimate(d_pickupLevel);
  }
}
