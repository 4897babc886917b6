/*
 * Holds drawing options that belong to no single pane or data object, keyed by the props listed in
 * ALL. set and remove fire change events. reset and restoreFrom walk only the ALL list, so a new
 * option must be added there to be reset or restored. getRestoreObj wraps a cloned property set in
 * a new instance through the private constructor.
 */
package merlin.data;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Contains view options unrelated to a particular pane or data object, such as drawing options.
 */
public class ViewProps extends AMerlinObj implements IRestorable, IPropertySet {
	static final long serialVersionUID = 1L;
	
	/**
	 * The Prop is given a 0.5 metre value along with its key name.
	 */
	public static final IPropertySet.Prop<UnitDouble> SKETCH_GRID_SPACING = new IPropertySet.Prop<>("ViewProps.SKETCH_GRID_SPACING",
			new UnitDouble(0.5, SI.METER));
	
	public static final List<? extends IPropertySet.Prop<UnitDouble> > ALL = Arrays.asList(
			SKETCH_GRID_SPACING
	);
	
	private final PropertySet d_props;
	
	private ViewProps(PropertySet props) {
		d_props = props;
	}

	public ViewProps() {
		d_props = new PropertySet();
	}
	
	@Override
	public <T> void set(Prop<T> key, T value) {
		if(Objects.equals(value, d_props.get(key))) return;
		d_props.set(key, value);
		changedEvt(key);
	}

	@Override
	public <T> boolean isDefined(Prop<T> key) {
		return d_props.isDefined(key);
	}
	
	@Override
	public <T> void remove(Prop<T> key) {
		d_props.remove(key);
		changedEvt(key);
	}
	
	@Override
	public <T> T get(Prop<T> key) {
		return d_props.get(key);
	}
	
	public void reset() {
		pauseUpdates();
		generateResultsIds();
		// Each removal fires a change event inside the paused block. Keys outside ALL stay set.
		for(Prop<?> p : ALL) {
			remove(p);
		}
		resumeUpdates();
	}
	
	/**
	 * Properties and results id are copied as one paused batch.
	 */
	public void loadFrom(ViewProps better) {
		pauseUpdates();
		restoreFrom(better);
		setResultsId(better.getResultsId());
		resumeUpdates();
	}

	@Override
	public void restoreFrom(Object other) {
		// Any other type, or null, is ignored.
		if(!(other instanceof ViewProps)) return;
		ViewProps props = (ViewProps)other;
		
		pauseUpdates();
		for(Prop<UnitDouble> p : ALL) {
			setIfNotDefault(p, props.get(p));
		}
			
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj() {
		// The clone keeps the snapshot apart from later set and remove calls on this instance.
		return new ViewProps(d_props.clone());
	}
}
