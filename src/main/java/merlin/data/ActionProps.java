/*
 * Keeps named RestorableProperties in an insertion-ordered map and also attaches each stored value
 * as a child, so it joins and leaves the domain along with this object. The op* methods record an
 * Undo.CustomOp before they apply a change. getRestoreObj snapshots the name-to-props mapping, and
 * restoreFrom brings the set of names back in line with such a snapshot.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import merlin.actions.Undo;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Represents a collection of data used by various {@code Actions}.
 *
 */
public class ActionProps extends AMerlinObj implements IRestorable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each value here must also be attached as a child; the setters and removers keep the map and
	 * the children in step.
	 */
	private Map<String, RestorableProperties> d_actionProps = new LinkedHashMap<>();

	public ActionProps() {
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		// Returns the map's live values view, not a copy.
		return d_actionProps.values();
	}

	/**
	 * {@inheritDoc}
	 * Its implementation of {@code Object.clone()} always returns a
	 * {@code ActionProps} instance referencing an empty collection.
	 */
	@Override
	public ActionProps clone() {
		ActionProps copy = (ActionProps)super.clone();
		// Replaces whatever map the superclass clone left in the field with a new empty one.
		copy.d_actionProps = new LinkedHashMap<>();
		return copy;
	}

	@Override
	public Object getRestoreObj() {
		// Calls the superclass clone directly, so the map is not emptied; the new map copies the
		// entries, sharing the same props objects.
		ActionProps clone = (ActionProps)super.clone();
		clone.d_actionProps = new LinkedHashMap<>(d_actionProps);
		return clone;
	}

	@Override
	public void restoreFrom(Object restorable) {
		if (!(restorable instanceof ActionProps)) return;
		ActionProps other = (ActionProps)restorable;
		try (EventPause pause = openPause()) {
			List<Pair<String, RestorableProperties>> toRemove = new ArrayList<>();
			List<Pair<String, RestorableProperties>> toAdd = new ArrayList<>();
			// Only names are compared. For a current {a, b} and a snapshot {b, c}, a is removed
			// and c is added, while b keeps its current value even if the snapshot maps b to a
			// different object.
			for (Map.Entry<String, RestorableProperties> entry : 
					d_actionProps.entrySet()) {
				if (!other.d_actionProps.containsKey(entry.getKey())) {
					toRemove.add(new Pair<>(entry.getKey(), entry.getValue()));
				}
			}
			for (Map.Entry<String, RestorableProperties> entry : 
					other.d_actionProps.entrySet()) {
				if (!d_actionProps.containsKey(entry.getKey())) {
					toAdd.add(new Pair<>(entry.getKey(), entry.getValue()));
				}
			}
			// Each map is updated before the matching children are detached or attached.
			toRemove.forEach(p -> d_actionProps.remove(p.v1));
			removeChildren(theUtil.map(toRemove, p -> p.v2));
			toAdd.forEach(p -> d_actionProps.put(p.v1, p.v2));
			addChildren(theUtil.map(toAdd, p -> p.v2));
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends RestorableProperties> T getActionProps(String name) {
		// Returns null for an unknown name; if T is the wrong type, the unchecked cast fails at
		// the caller's assignment.
		return (T)d_actionProps.get(name);
	}

	public void setActionProps(String name, RestorableProperties props) {
		RestorableProperties existingProps = d_actionProps.put(name, props);
		// Storing the same object again changes nothing; a replaced value is detached before the
		// new one is attached.
		if (existingProps != props) {
			try (EventPause pause = openPause()) {
				if (existingProps != null) {
					removeChild(existingProps);
				}
				addChild(props);
			}
		}
	}

	public void opSetActionProps(
			MerlinData domain, String name, RestorableProperties props) {
		RestorableProperties prevProps = getActionProps(name);
		// An identical object adds no undo entry.
		if (props == prevProps) {
			return;
		}
		// Undoing restores the previous value if there was one; otherwise it removes the name.
		if (prevProps != null) {
			Undo.insertEntry(
					domain, 
					new Undo.CustomOp(
							() -> setActionProps(name, prevProps),
							() -> setActionProps(name, props)));
		}
		else {
			Undo.insertEntry(
					domain, 
					new Undo.CustomOp(
							() -> removeActionProps(name),
							() -> setActionProps(name, props)));
		}
		setActionProps(name, props);
	}

	public void removeActionProps(String name) {
		RestorableProperties props = d_actionProps.remove(name);
		if (props != null) {
			removeChild(props);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends RestorableProperties> T opGetOrCreateActionProps(
			MerlinData domain, String name, Supplier<? extends T> defaultPropsProducer) {
		RestorableProperties props = getActionProps(name);
		// Only a missing entry is created and recorded for undo. An existing entry is returned
		// without an undo entry, and the supplier is not called.
		if (props == null) {
			props = defaultPropsProducer.get();
			RestorableProperties fProps = props;
			Undo.insertEntry(
					domain, 
					new Undo.CustomOp(
							() -> removeActionProps(name),
							() -> setActionProps(name, fProps)));
			setActionProps(name, fProps);
		}
		return (T)props;
	}

	public void reset() {
		Collection<? extends IMerlinObj> children = getChildren();
		// The children are copied first because clearing the map empties the live values view.
		List<IMerlinObj> asList = new ArrayList<>(children);
		d_actionProps.clear();
		removeChildren(asList);
	}

	public void loadFrom(ActionProps props) {
		try (EventPause pause = openPause()) {
			// restoreFrom aligns the names, and the loop then replaces values that differ for
			// shared names. Afterwards this object holds the same props objects and the same
			// results id as the source.
			restoreFrom(props);
			for (Map.Entry<String, RestorableProperties> entry : props.d_actionProps.entrySet()) {
				setActionProps(entry.getKey(), entry.getValue());
			}
			setResultsId(props.getResultsId());		
		}
	}

}
