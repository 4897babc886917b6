package inferno.elevator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PrioritySorter implements IElevatorSorter {
  private static final long serialVersionUID = 1L;

  public final List<Integer> d_priorityFloors;

  /**
   * Rebuilt from d_priorityFloors in the constructor and in readObject. The list is held without
   * copying, so later changes to it are not reflected in this map.
   */
  private transient Map<Integer, Integer> d_levelIxes;

  public PrioritySorter(List<Integer> priorityFloors) {
    d_priorityFloors = priorityFloors;
    d_levelIxes = getIxes();
  }

  /**
   * Reads the serial fields, then initializes the hash map with the floor priorities
   * 
   * @param s
   * @throws ClassNotFoundException
   * @throws IOException
   */
  private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
    s.defaultReadObject();
    // Get hash map of level ids to their (0-indexed) priority
    d_levelIxes = getIxes();
  }

  private Map<Integer, Integer> getIxes() {
    Map<Integer, Integer> ret = new HashMap<>();
    for (int i = 0; i < d_priorityFloors.size(); i++) {
      // A level id listed twice keeps its last position.
      ret.put(d_priorityFloors.get(i), i);
    }
    return ret;
  }

  @Override
  public int compare(ElevatorLevel l1, ElevatorLevel l2) {
    // -1 marks a level that is not in the priority list.
    int li1 = d_levelIxes.getOrDefault(l1.levelId, -1);
    int li2 = d_levelIxes.getOrDefault(l2.levelId, -1);
    // Order inside priority floor list
    if (li1 != -1 && li2 != -1) {
      // Both values are list positions, so the difference cannot overflow.
      return li1 - li2;
    }
    // Order inside priority floor list before those not
    else if (li1 != -1 && li2 == -1) {
      return -1;
    } else if (li1 == -1 && li2 != -1) {
      return 1;
    }
    // Order floors inversely by z_coordinate
    else {
      // Unlisted levels are ordered highest first by pickup node min z. Equal heights compare as
      // 0.
      return -Double.compare(l1.pickupNode.getGeometryBounds().getMinZ(), l2.pickupNode.getGeometryBounds().getMinZ());
    }
  }

  @Override
  public List<Integer> getPriorityFloors() {
    return d_priorityFloors;
  }
}
