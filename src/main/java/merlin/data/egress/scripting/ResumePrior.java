/*
 * Stateless behavior action named "Resume prior" that must come last and is immediate but, unlike
 * RemoveOcc, is not terminal. With no fields of its own, every instance equals any other of the
 * same class, restoring copies nothing, and NAME is the only exposed property, whose writes are
 * ignored.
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

public class ResumePrior extends AMerlinObj implements IBehaviorAction {
	private static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<ResumePrior> PROP_TYPES = new PropertyDefs<>(ResumePrior.class, List.of(), NAME);
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ResumePrior.class);
	
	
	public boolean surrogateEquals(Object obj) {
		// Any two instances of exactly this class are equal; a subclass never matches.
		return (obj == this) || (obj != null && obj.getClass().equals(getClass()));
	}
	
	@Override
	public ResumePrior clone() {
		return (ResumePrior) super.clone();
	}
	
	@Override
	public ResumePrior getRestoreObj() {
		return clone();
	}
	
	@Override
	public void restoreFrom(Object obj) {}
	
	
	@Override
	public boolean mustBeLast() {
		// Has to be last in its sequence even though it does not end it; isTerminal returns false
		// below.
		return true;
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
		return intl("Resume prior");
	}
	
	@Override
	public void setName(String name) {
		
	}
	
	
	@Override
	public PropertyDefs<ResumePrior> getAllLocalProperties() {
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
