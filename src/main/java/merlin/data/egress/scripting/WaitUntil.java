/*
 * A wait action that lasts until a time given by an IWaitUntilSrc stored under TIME_SOURCE.
 * guiWaitSrcUtil formats that source in two ways: with true for the property's displayed value,
 * and with false inside the action's name. Renaming is ignored, and the action is neither
 * last-only nor terminal.
 */
package merlin.data.egress.scripting;

import static merlin.Intl.intl;

import java.util.Set;

import merlin.data.INamed;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.mv.gui.behaviors.guiWaitSrcUtil;

public class WaitUntil extends AWaitAction implements INamed {

	static final long serialVersionUID = 1L;
	// ---------------------------------------------------------------------------
	public static final DisplayProp<IWaitUntilSrc> TIME_SOURCE = DisplayProps.build("WaitUntil.TIME_SOURCE",
			IWaitUntilSrc.class,
			(IWaitUntilSrc) null,
			intl("Wait Until Time"),
			"").attrMarkScenarioSupported().attrFormatValue(src -> guiWaitSrcUtil
					.format(src,
							true))
			.attrToProp();

	// ---------------------------------------------------------------------------
	public static final PropertyDefs<WaitUntil> PROP_TYPES = new PropertyDefs<>(WaitUntil.class,
			AWaitAction.PROP_TYPES,
			TIME_SOURCE);

	public WaitUntil(IWaitUntilSrc src) {
		set(TIME_SOURCE, src);
	}

	@Override
	public String getName() {
		// The source may be null by default; the result then depends on how guiWaitSrcUtil.format
		// treats null.
		String time = guiWaitSrcUtil.format(get(TIME_SOURCE), false);
		return String.format(intl("Wait Until (%s)"), time);
	}

	@Override
	public void setName(String newName) {
		// ignore
	}

	// ---------------------------------------------------------------------------
	public void setSource(IWaitUntilSrc src) {
		set(TIME_SOURCE, src);
	}

	public IWaitUntilSrc getSource() {
		return get(TIME_SOURCE);
	}

	// ---------------------------------------------------------------------------
	@Override
	public WaitUntil getRestoreObj() {
		// Narrows the inherited restore object to this type.
		return (WaitUntil) super.getRestoreObj();
	}

	// ---------------------------------------------------------------------------
	@Override
	public PropertyDefs<WaitUntil> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES.props();
	}

	// ---------------------------------------------------------------------------
	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}
}
