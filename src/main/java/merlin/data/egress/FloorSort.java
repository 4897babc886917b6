/*
 * Holds floor sorting settings in a map keyed by Prop keys, where each Prop supplies a default
 * returned while its key is unset. set raises a change event only when the stored value really
 * changes; reset, restoreFrom and loadFrom replace the whole map.
 */
package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import merlin.data.AMerlinObj;
import merlin.data.IRestorable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class FloorSort extends AMerlinObj implements Serializable, IRestorable {
	static final long serialVersionUID = 1L;

	public static final Prop<Boolean> AUTO_SELECT_FLOOR = new Prop<Boolean>(0,true);
	public static final Prop<Boolean> AUTO_CREATE_FLOOR = new Prop<Boolean>(3,true);
	public static final Prop<UnitDouble> MIN_AUTO_FLOOR_DIST = new Prop<UnitDouble>(4, new UnitDouble(3.0, SI.METER));


	private final Map<Object,Object> d_props;
	
	public FloorSort() {
		d_props = new HashMap<Object,Object>();
	}
	
	public FloorSort(Map<Object,Object> props) {
		d_props = new HashMap<Object,Object>(props);
	}

	private void readObject(ObjectInputStream stream) throws IOException,
		ClassNotFoundException {
		stream.defaultReadObject();
		// Enforce a positive minimum distance
		UnitDouble value = get(MIN_AUTO_FLOOR_DIST);
		// Repairs a loaded distance: a negative value becomes its absolute value (for example -2 m
		// becomes 2 m), and zero becomes the 3 m default.
		if(value.getValueNoUnit() < 0)
			set(MIN_AUTO_FLOOR_DIST, value.abs());
		else if (value.getValueNoUnit() == 0)
			set(MIN_AUTO_FLOOR_DIST, MIN_AUTO_FLOOR_DIST.defVal);
	}

	public <DataT> void set(Prop<DataT> prop, DataT value) {
		// put returns the previous value, so storing an equal value, or null under a missing key,
		// raises no event.
		if (!Objects.equals(d_props.put(prop.key, value),value))
			changedEvt();
	}

	@SuppressWarnings("unchecked")
	public <DataT> DataT get(Prop<DataT> prop) {
		if (!d_props.containsKey(prop.key))
			return prop.defVal;
		return (DataT) d_props.get(prop.key);
	}

	// Restorable ************************************************************
	public void reset() {
		// Results ids are regenerated on every call, but a change event is raised only if settings
		// were present.
		generateResultsIds();
		if (!d_props.isEmpty()) {
			d_props.clear();
			changedEvt();
		}
	}

	@Override
	public Object getRestoreObj() {
		// The snapshot copies the map, so later set calls do not change it.
		return new FloorSort(d_props);
	}

	@Override
	public void restoreFrom(Object obj) {
		// Objects that are not a FloorSort are ignored, leaving the settings unchanged.
		if (!(obj instanceof FloorSort))
			return;
		FloorSort other = (FloorSort) obj;
		d_props.clear();
		d_props.putAll(other.d_props);
		changedEvt();
	}
	
	public void loadFrom(FloorSort other) {
		restoreFrom(other);
		setResultsId(other.getResultsId());
	}

	public static final class Prop<DataT> {
		public final Serializable	key;
		public final DataT			defVal;

		public Prop(Serializable key, DataT defVal) {
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof FloorSort.Prop))
				return false;
			FloorSort.Prop<?> other = (FloorSort.Prop<?>) obj;
			// Equality and hashCode use only the key, so two Props with equal keys read and write
			// the same map entry.
			return key.equals(other.key);
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}
	}
}
