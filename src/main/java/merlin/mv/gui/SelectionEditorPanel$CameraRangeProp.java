/*
 * Exposes one slot of a camera's PTZSpec as a UnitDouble in a given unit, with index 0 for
 * rangeMin, 1 for rangeMax and 2 for maxSpeed. get reads the spec and picks the slot. set rebuilds
 * the spec with only that slot replaced and writes it back only when the result differs.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

class SelectionEditorPanel$CameraRangeProp extends CompElementActions.DefProp<UnitDouble> {
	private final Unit<?>	d_storeUnit;
	private final int		d_ix;

	public SelectionEditorPanel$CameraRangeProp(IPropertySet.Prop<Camera.PTZSpec> baseProp, Unit<?> rangeUnit, int ix) {
		super((Object) baseProp);
		d_storeUnit = rangeUnit;
		d_ix = ix;
	}

	/**
	 * Fixes the slot order that d_ix indexes; an index outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static double[] asList(Camera.PTZSpec spec) {
		return new double[] { spec.rangeMin, spec.rangeMax, spec.maxSpeed };
	}

	private static Camera.PTZSpec newSpec(double[] lst) {
		return new Camera.PTZSpec(lst[0], lst[1], lst[2]);
	}

	@Override
	protected Object get(MerlinData data, Object baseProp, ICompElement ce) {
		if (!(ce instanceof Camera)) {
			// Elements that are not cameras report NOT_SUPPORTED instead of a value.
			return ICompElement.NOT_SUPPORTED;
		}
		@SuppressWarnings("unchecked")
		final IPropertySet.Prop<Camera.PTZSpec> listProp = (IPropertySet.Prop<Camera.PTZSpec>) baseProp;
		final Camera.PTZSpec spec = ((Camera) ce).get(listProp);
		return new UnitDouble(asList(spec)[d_ix], d_storeUnit);
	}

	@Override
	protected void set(MerlinData data, Object baseProp, ICompElement ce, UnitDouble v) {
		if (!(ce instanceof Camera)) {
			return;
		}
		@SuppressWarnings("unchecked")
		final IPropertySet.Prop<Camera.PTZSpec> listProp = (IPropertySet.Prop<Camera.PTZSpec>) baseProp;
		final Camera cam = (Camera) ce;

		final Camera.PTZSpec spec = cam.get(listProp);
		final double[] speclst = asList(spec);
		// Converts into the stored unit, so with SI.RADIAN an entry of 90 degrees is stored as
		// about 1.5708.
		speclst[d_ix] = v.getValue(d_storeUnit);
		final Camera.PTZSpec newspec = newSpec(speclst);
		// Leaves the camera untouched when the rebuilt spec equals the current one, so an
		// unchanged field issues no set.
		if (spec.equals(newspec)) {
			return;
		}
		cam.set(listProp, newspec);
	}
}
