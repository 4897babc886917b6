/*
 * Do-nothing occupant property set: isNull reports true, writes and removals are ignored, lookups
 * return null and isDefined is always false.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.function.Supplier;

import thunderheadeng.util.IPropertySet.Prop;

public final class NullOccProps implements IOccDbgProps {

	@Override
	public boolean isNull() {	return true;	}

	@Override
	public <T> void set(Prop<T> prop, T value) {}

	@Override
	public <T> boolean isDefined(Prop<T> name) {return false;}

	@Override
	public <T> void remove(Prop<T> name) {}

	@Override
	public <T> T get(Prop<T> name) {return null;}

	/**
	 * The supplier is never invoked.
	 */
	@Override
	public <T extends Serializable> void setFromFunc(Prop<T> prop,
			Supplier<T> valueFunc) {
	}
	
}
