/*
 * A wait action whose duration is a distributed value stored under TIME, added to the properties
 * inherited from AWaitAction. Its display name shows that time, and renaming is ignored.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

public class Wait extends AWaitAction {

	static final long serialVersionUID = -7002352485265400649L;
	// ---------------------------------------------------------------------------
	public static final DisplayProp<IDistributedVal<UnitDouble>> TIME = DisplayProps.buildGeneric("Wait.TIME",
			IDistributedVal.class,
			(IDistributedVal<UnitDouble>) null,
			intl("Wait Time"),
			"").attrMarkScenarioSupported().attrToProp();

	// ---------------------------------------------------------------------------
	public static final PropertyDefs<Wait> PROP_TYPES = new PropertyDefs<>(Wait.class,
			AWaitAction.PROP_TYPES,
			TIME);

	public Wait(IDistributedVal<UnitDouble> waitTime) {
		set(TIME, waitTime);
	}

	/**
	 * Uses only default deserialization; no older values are converted.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public String getName() {
		// Relies on TIME being non-null, since the distribution's toString fills the name.
		String time = getWaitTime().toString();
		return String.format(intl("Wait (%s)"), time);
	}

	@Override
	public void setName(String newName) {
		// ignore
	}

	// ---------------------------------------------------------------------------
	public IDistributedVal<UnitDouble> getWaitTime() {
		return get(TIME);
	}

	public void setWaitTime(IDistributedVal<UnitDouble> waitTime) {
		set(TIME, waitTime);
	}

	// ---------------------------------------------------------------------------
	@Override
	public PropertyDefs<Wait> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES.props();
	}
}
