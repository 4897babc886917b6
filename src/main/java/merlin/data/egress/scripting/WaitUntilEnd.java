/*
 * A wait action with no properties of its own beyond those inherited from AWaitAction. It has a
 * fixed name, ignores renames, and is the only wait action here that must come last and is
 * terminal.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import java.util.Set;

import merlin.data.property.PropertyDefs;

public class WaitUntilEnd extends AWaitAction {

	private static final long serialVersionUID = 1L;

	// ---------------------------------------------------------------------------
	public static final PropertyDefs<WaitUntilEnd> PROP_TYPES = new PropertyDefs<>(WaitUntilEnd.class,
			AWaitAction.PROP_TYPES);

	@Override
	public WaitUntilEnd clone() {
		return (WaitUntilEnd) super.clone();
	}

	@Override
	public WaitUntilEnd getRestoreObj() {
		return (WaitUntilEnd) super.getRestoreObj();
	}

	@Override
	public boolean mustBeLast() {
		// Unlike the other wait actions, this one must be last in its sequence and ends it.
		return true;
	}

	@Override
	public boolean isTerminal() {
		return true;
	}

	@Override
	public String getName() {
		return intl("Wait until end");
	}

	@Override
	public void setName(String newName) {
		// ignore
	}

	// ---------------------------------------------------------------------------
	@Override
	public PropertyDefs<WaitUntilEnd> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES.props();
	}
}
