package merlin.mv.gui;

import javax.vecmath.Vector3d;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * A property for one component of a {@link Vector3d} property.
 */
class SelectionEditorPanel$VectorProp extends CompElementActions.DefProp<Double> {
	/**
	 * The index of the value in an x, y, z format. 0 = x, 1 = y, 2 = z.
	 */
	private final int d_ix;
	
	public SelectionEditorPanel$VectorProp(Object p, int ix) {
		super(p);
		d_ix = ix;
	}
	
	@Override
	protected Object get(MerlinData data, Object prop, ICompElement element) {
		Object obj = element.getProperty(prop);
		if (obj instanceof Vector3d) {
			Vector3d v = (Vector3d)obj;
			// Any index other than 0 or 1 reads z.
			switch (d_ix) {
			case 0: return v.x;
			case 1: return v.y;
			default: return v.z;
			}
		}
		else return obj;
	}
	
	@Override
	protected void set(MerlinData data, Object prop, ICompElement element,
			Double newVal) {
		// Assumes the stored value is a Vector3d. The change is made on a copy, so the stored
		// vector is never mutated in place.
		Vector3d oldVal = (Vector3d)element.getProperty(prop);
		Vector3d vVal = new Vector3d(oldVal);
		
		switch (d_ix) {
		case 0: vVal.x = newVal; break;
		case 1: vVal.y = newVal; break;
		default: vVal.z = newVal; break;
		}
		
		// Unchanged vectors are not written. For example, setting x to 2.0 on (2, 5, 1) writes
		// nothing.
		if (!vVal.equals(oldVal))
			element.setProperty(prop, vVal);
	}
}
