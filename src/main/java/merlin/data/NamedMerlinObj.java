/*
 * A plain Merlin object that carries a mutable name: the name is set at construction, changed
 * through setName with a change event, and it alone drives the surrogate hash and equality
 * helpers; renaming is reported as supported only for objects that MerlinUtil.isNonRoot accepts.
 */
package merlin.data;

import java.util.Objects;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.util.MerlinUtil;

import thunderheadeng.util.theUtil;

public class NamedMerlinObj extends AMerlinObj implements INamed {
	static final long serialVersionUID = 1;
	public static final DisplayProp<String> NAME = DisplayProps.<String>build("NamedMerlinObj.NAME", "", Intl.intl("Name"), "").attrToProp();
	private String d_name;

	/**
	 * Creates an empty element for reconstruction.
	 */
	public NamedMerlinObj() {
		// Delegates with an empty name rather than null, so a reconstructed object starts with a
		// non-null name.
		this("");
	}

	/**
	 * Creates a NamedMerlinObj with the given name.
	 *
	 * @param name The name of this object.
	 */
	public NamedMerlinObj(String name) {
		d_name = name;
	}

	protected int surrogateHashCodeHelper() {
		// Hashes through getName while equality compares getSetName; in this class both return
		// d_name, so equal names give equal hashes.
		return 31 * 7 + theUtil.hashCode(getName());
	}

	protected boolean surrogateEqualsHelper(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof NamedMerlinObj))
			return false;
		NamedMerlinObj other = (NamedMerlinObj) obj;
		return Objects.equals(getSetName(), other.getSetName());
	}

	public String getName() {
		return d_name;
	}

	public String getSetName() {
		return d_name;
	}

	public void setName(String name) {
		d_name = name;
		// The field is assigned before changedEvt fires, so listeners see the new name.
		changedEvt();
	}

	public boolean isSetNameSupported() {
		return MerlinUtil.isNonRoot(this);
	}

	@Override
	public String toString() {
		return super.toString() + ": " + d_name;
	}
}
