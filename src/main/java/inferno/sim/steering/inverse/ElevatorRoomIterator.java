/*
 * Walks a list of rooms in order, handing out runs of consecutive rooms at the same elevation. The
 * index field is package-visible so the owning steering behaviour can rewind it to 0 and replay
 * the rooms.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import thunderheadeng.util.theUtil;

class ElevatorRoomIterator implements Serializable, Iterator<ANode>
{
  static final long serialVersionUID = 1L; 
    
  private List<ANode> rooms;
  int index;
  final ElevatorSteeringBehavior behavior;
  
  public ElevatorRoomIterator(ElevatorSteeringBehavior esb, List rooms)
  {
    behavior = esb;
    this.rooms = rooms;
    index = 0;
  }

  public boolean hasNext()
  {
    return index < rooms.size();
  }

  public ANode next()
  {
    ANode node = rooms.get(index);
    ++index;
    return node;
  }

  /**
   * Requires hasNext to be true, because the first room is taken unconditionally. Each following
   * room joins while its bounds' centre z matches the previous room's within 1e-3, e.g. heights 0,
   * 0, 3 return the first two and leave index on the third.
   */
  public List<ANode> nextRooms()
  {
    List results = new ArrayList();

    ANode prev = next();
    results.add(prev);

    while (true)
    {
      if (index >= rooms.size())
        break;
      
      ANode curr = rooms.get(index);
      if (!theUtil.eq(prev.getGeometryBounds().getCenter().z,
                      curr.getGeometryBounds().getCenter().z, 1e-3))
      {
        // At a different elevation, so we are done
        break;
      }
      else
      {
        results.add(curr);
        prev = curr;
        ++index;
      }
    }

    return results;
  }
}
