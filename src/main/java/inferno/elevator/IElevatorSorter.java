/*
 * Comparator for ordering elevator levels that also exposes its priority floor ids.
 */
package inferno.elevator;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public interface IElevatorSorter extends Serializable, Comparator<ElevatorLevel> {
  List<Integer> getPriorityFloors();
}
