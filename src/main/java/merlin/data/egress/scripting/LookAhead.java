/*
 * Behavior action with no settings of its own: it has a fixed localized name and reports itself as
 * immediate, not terminal and not required to be last. Because it holds no state, every instance
 * of this class is interchangeable, so equality, restoring and property access have nothing to
 * compare or copy.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;
import static merlin.data.ICompElement.NOT_SUPPORTED;
import static merlin.data.NamedMerlinObj.NAME;

import java.util.List;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;

public class LookAhead extends AMerlinObj implements IBehaviorAction {
	private static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<LookAhead> PROP_TYPES = new PropertyDefs<>(LookAhead.class, List.of(), NAME);
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(LookAhead.class);
	
	
	public boolean surrogateEquals(Object obj) {
		// Any two instances of exactly this class are equal.
		return (obj == this) || (obj != null && obj.getClass().equals(getClass()));
	}
	
	@Override
	public LookAhead clone() {
		return (LookAhead) super.clone();
	}
	
	@Override
	public LookAhead getRestoreObj() {
		return clone();
	}
	
	@Override
	public void restoreFrom(Object obj) {}
	
	
	@Override
	public boolean mustBeLast() {
		return false;
	}
	
	@Override
	public boolean isTerminal() {
		return false;
	}
	
	@Override
	public boolean isImmediate() {
		return true;
	}
	
	@Override
	public String getName() {
		return intl("Look ahead");
	}
	
	@Override
	public void setName(String name) {
		
	}
	
	@Override
	public boolean isSetNameSupported() {
		return false;
	}
	
	
	@Override
	public PropertyDefs<LookAhead> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(int opts) {
		return PROP_TYPES.props();
	}
	
	@Override
	public Object getProperty(Object type) {
		// Only NAME is answered; every other key gets the NOT_SUPPORTED marker.
		if (type == NAME)
			return getName();
		else
			return NOT_SUPPORTED;
	}
	
	@Override
	public <T> void setProperty(Object type, T value) {
		if (type == NAME)
			setName((String) value);
	}
	
}
