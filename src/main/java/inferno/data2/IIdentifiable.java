/*
 * Gives id-bearing objects a natural order by ascending id.
 */
package inferno.data2;

/**
 * An object with an integer id, unique among the objects of its kind in the KB. Such objects
 * are ordered by id.
 */
public interface IIdentifiable extends Comparable<IIdentifiable> {
	int getId();

	@Override
	default int compareTo(IIdentifiable o) {
		// Integer.compare avoids the overflow that subtracting ids could cause.
		return Integer.compare(getId(), o.getId());
	}
}
