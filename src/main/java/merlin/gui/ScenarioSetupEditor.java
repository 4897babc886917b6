/*
 * Implements a value editor for a scenario's overridden properties, shown as an HTML label that
 * opens `ScenarioSetupDlg` when clicked. The supplier is queried again before each edit, and the
 * stored value is pruned to the properties still available. The label shows "[mixed]", "[none]" or
 * the sorted display names, shortened to fit, with the full text in the tooltip.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JEditorPane;

import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.IdentityHashSet;

public class ScenarioSetupEditor extends AValEditor<MixedOverrideState> {

	private static final long serialVersionUID = 1L;

	private final JEditorPane d_editor;
	private final String d_emptyDesc = intl("[none]");
	private final Supplier<Set<IDisplayProp<?>>> d_propSupplier;
	protected List<IDisplayProp<?>> d_availProps;

	public ScenarioSetupEditor(Supplier<Set<IDisplayProp<?>>> propSupplier) {
		super(Set.class);
		d_propSupplier = propSupplier;
		// Clicking a link in the label calls `edit()`. Its boolean result is discarded here.
		d_editor = guiUtil.getHtmlLabel("", event -> edit());
		
		GridBagHelper helper = new GridBagHelper(this);
		helper.addRow(d_editor, 1.0);
		helper.finalizeRows();
		
		// This must run before `setValue`, because `updateDesc` reads `d_availProps` and would
		// fail if it were still null.
		updateAvailable();
		setValue(MixedOverrideState.EMPTY);
	}

	@Override
	public boolean isLive() {
		return true;
	}
	
	@Override
	public String formatNonLiveValue() {
		return "";
	}
	
	@Override
	public void add(GridBagHelper helper) {
		helper.add(this, 1d);
	}

	public boolean edit() {
		Window window = guiUtil.getWindow(this);
		updateAvailable();
		// The dialog is built with a minimum selection of 0, so confirming with nothing checked is
		// allowed and clears every override.
		ScenarioSetupDlg dlg = new ScenarioSetupDlg(window, 0, false);
		dlg.setAvailObjs(d_availProps);
		// The stored value is converted to display form against the current properties, and the
		// dialog's result is converted back with `toStorage()`.
		dlg.setObjectSelectionState(((MixedOverrideState)getValue()).toDisplay(d_availProps));
		// Any result other than 1 counts as a cancel. The value is left unchanged, and listeners
		// get "edit" going from true to false.
		if(dlg.doModal() != 1){
			firePropertyChange("edit", true, false);
			return false;
		}
	
		setValue(dlg.getObjectSelectionState().toStorage());
		firePropertyChange("edit", false, true);
		return true;
	}
	
	public void updateAvailable() {
		d_availProps = ScenarioUtil.sortAvailableDisplayProps( d_propSupplier.get() );
		
		// remove properties from the value that are no longer available
		MixedOverrideState storageState = getValue();
		if (storageState != null) {
			// Both the overridden and the mixed sets are cut down to the storage keys of the
			// properties still available, so stale entries drop out of the value.
			Set availableStorage = ScenarioUtil.toStorage(d_availProps);
			Set newSelected  = new IdentityHashSet(storageState.overrides());
			Set newSemiSelected  = new IdentityHashSet(storageState.mixed());
			newSelected.retainAll(availableStorage);
			newSemiSelected.retainAll(availableStorage);
			
			setValue(new MixedOverrideState(newSelected, newSemiSelected));  // sets DirtyFlag
		}
		updateDesc();
	}

	public void setObjs(MixedOverrideState state) {
		// rather than trigger the value issue on modified, just set/init things for new object
		setValue(state);
		// Clearing the modified flag right after `setValue` means loading another object's state
		// is not reported as a user change.
		setModified(false);
	}

	@Override
	protected void loadValue(MixedOverrideState value) {
		updateDesc();
	}

	@Override
	protected MixedOverrideState saveValue(Mediator mediator) {
		return getValue();
	}

	protected void updateDesc() {
		final String desc;
		MixedOverrideState val = getValue();
		// A null value, or any mixed entry, shows "[mixed]" even if there are overrides as well.
		if (val == null  ||  !val.mixed().isEmpty()) {
			desc = intl("[mixed]");
		}
		else if (val.overrides().isEmpty()) {
			desc = d_emptyDesc;
		}
		else {
			List<IDisplayProp<?>> displayProps = new ArrayList<>( val.toDisplay(d_availProps).overrides() );
			displayProps.sort(ScenarioUtil.PROP_SORTER);
			
			StringBuilder text = new StringBuilder();
			for (IDisplayProp<?> prop : displayProps) {
				// Names are joined with "; ". For example, overrides named Speed and Color display
				// as "Color; Speed" after sorting with `PROP_SORTER`.
				if (!text.isEmpty()) {
					text.append("; ");
				}
				text.append(prop.getDisplayName());
			}
			desc = text.toString();
		}
		
		// `hasTrimmed` is computed before the HTML wrapping, so it compares only the shortened
		// text with the full description.
		String trimmed = guiUtil.shorten(desc, 150, d_editor.getFontMetrics(d_editor.getFont()));
		boolean hasTrimmed = !trimmed.equals(desc);
		
		// The text is styled as a link only when there are properties to pick from.
		if (!d_availProps.isEmpty()) {
			trimmed = "<html><a href=\"blank\">" + trimmed + "</a></html>";
		}
		d_editor.setText(trimmed);
		if (hasTrimmed) {
			d_editor.setToolTipText(desc);
		}
		else {
			d_editor.setToolTipText(null);
		}
	}

}
