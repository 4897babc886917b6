/*
 * Immediate idle goal that sets one occupant profile property to a fixed value; begin hands out
 * SetOccPropGoal$Instance objects that apply it through a post-steering op. The property object is
 * transient: writeObject stores its key after the default fields, and readObject looks that key up
 * in OccProfileSim.PROFILE_PROPS_MAP and puts the result back into the final field. It also
 * reports the tags it refers to and the value its property will take.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$IOccProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

@SuppressWarnings("serial")
public class SetOccPropGoal<T> implements IIdleGoal, Serializable {

	private static final long serialVersionUID = 1L;

	public final transient OccProfileSim$IOccProp<T> prop;
	public final T value;

	public SetOccPropGoal(OccProfileSim$IOccProp<T> prop, T value) {
		// The property must be an IPropertySet.Prop so its key can be serialized; both checks run
		// only with assertions enabled.
		assert prop instanceof IPropertySet.Prop;
		assert prop.isInstance(value);

		this.prop = prop;
		this.value = value;
	}

	// - Standard methods............................................................................................
	
	@Override
	public boolean equals(Object obj) {
		return obj == this ||
				((obj instanceof SetOccPropGoal) &&
						((SetOccPropGoal<?>)obj).prop.equals(prop) &&
						Objects.equals(((SetOccPropGoal<?>)obj).value, value));
	}

	@Override
	public int hashCode() {
		// Because + binds tighter than ^, this is the constant XOR the sum of the property and
		// value hashes.
		return (0x98F3E) ^ prop.hashCode() + Objects.hashCode(value);
	}

	// - Serialization......................................................
	
	private void writeObject(ObjectOutputStream str) throws IOException {
		str.defaultWriteObject();
		// Written after the default fields; readObject reads back in the same order.
		str.writeObject(((IPropertySet.Prop)prop).key);
	}
	
	private void readObject(ObjectInputStream str) throws IOException, ClassNotFoundException {
		str.defaultReadObject();
		Object propKey = str.readObject();
		IPropertySet.Prop prop = OccProfileSim.PROFILE_PROPS_MAP.get(propKey);
		assert prop != null;
		assert prop instanceof OccProfileSim$IOccProp;
		try {
			// prop is final, so it is assigned through theUtil; any failure is printed, not
			// rethrown, and prop stays null.
			theUtil.assignFinalField(this, SetOccPropGoal.class, "prop", (OccProfileSim$IOccProp<?>)prop);
		} catch (Throwable e) { e.printStackTrace(); }
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB ibos, OccAgent agent) {
		return new SetOccPropGoal$Instance<T>(this);
	}
	
	@Override
	public void getTagRefs(Consumer<? super Tag> consumer) {
		// Only the tags property contributes: each tag inside the value's collections is passed to
		// the consumer.
		if (prop == OccProfileSim.PROP_TAGS)
			OccProfileSim.PROP_TAGS.cast(this.value).stream().flatMap(t -> t.stream()).forEach(consumer);
	}

	@Override
	public <T2> void getFutureProfileValues(Set<? super BehaviorSim> dep, OccProfileSim$IOccProp<T2> prop, Consumer<? super T2> out) {
		// Reports this goal's value only when asked about its own property, matched by identity.
		if (this.prop != prop)
			return;
		out.accept((T2)value);
	}
}
