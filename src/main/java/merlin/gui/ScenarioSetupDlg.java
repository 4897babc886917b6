/*
 * Implements a checklist dialog of display properties that can be overridden for the active
 * scenario, labelled by each property's display name. Its selection is read and written as a
 * `MixedOverrideState`: the `overrides` set maps to fully selected entries and the `mixed` set to
 * semi-selected ones. The raw `Set`-based selection overrides only delegate to the base class and
 * are marked deprecated in favour of these typed methods.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;

public class ScenarioSetupDlg extends ABooleanListDlg<IDisplayProp<?>> {
	
	private static final long serialVersionUID = 1L;

	public ScenarioSetupDlg(Window parent, int minSelect, boolean showActivePropsLink) {
		// `minSelect` and `showActivePropsLink` are passed through unchanged to `ABooleanListDlg`.
		super(parent, intl("Scenario Setup"), intl("Object Properties"),
			  intl("Select object properties to customize for the active scenario:"), 
			  minSelect, showActivePropsLink);
	}

	@Override
	public String format(IDisplayProp<?> obj) {
		return obj.getDisplayName();
	}
	
	@Override
	@Deprecated
	public void setObjectSelectionState(Set<IDisplayProp<?>> objs) {
		super.setObjectSelectionState(objs);
	}
	
	@Override
	@Deprecated
	public void setObjectSelectionState(Set<IDisplayProp<?>> selected, Set<IDisplayProp<?>> semiSelected) {
		super.setObjectSelectionState(selected, semiSelected);
	}
	
	/**
	 * Set the list of available properties for which overrides may be created.
	 * 
	 * @param availProps
	 */
	@Override
	public void setAvailObjs(List<IDisplayProp<?>> availProps) {
		super.setAvailObjs(availProps);
	}
	
	@Override
	@Deprecated
	public <T2> Set<T2> getSelectedObjs(Class<T2> clazz) {
		return super.getSelectedObjs(clazz);
	}
	
	@Override
	@Deprecated
	public <T2> Set<T2> getSemiSelectedObjs(Class<T2> clazz) {
		return super.getSemiSelectedObjs(clazz);
	}
	
	/**
	 * Set the selected and semi-selected properties.
	 * 
	 * @param state
	 */
	public void setObjectSelectionState(MixedOverrideState state) {
		// Checked entries come from `state.overrides()` and partly checked entries from
		// `state.mixed()`.
		setObjectSelectionState(state.overrides(), state.mixed());
	}
	
	/**
	 * Return the selected and semi-selected properties.
	 */
	public MixedOverrideState getObjectSelectionState() {
		// Raw `Set` casts turn the `Class<IDisplayProp>` results into the element type that
		// `MixedOverrideState` expects.
		return new MixedOverrideState(
				(Set) getSelectedObjs(IDisplayProp.class),
				(Set) getSemiSelectedObjs(IDisplayProp.class)
				);
	}

}
