package inferno.geom;

import inferno.data2.TriPoint;

/**
 * A field of values over the navigation mesh (distances, directions), evaluated at a point.
 */
public interface IValueField<T> {
	/** The field's value at p */
	T getValue(TriPoint p);
}
