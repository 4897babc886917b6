package merlin.mv.gui;

import java.awt.event.ItemEvent;
import java.util.Collection;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.gui.MerlinComboBox;
import merlin.gui.guiUtil;

import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiComboBox;

/**
 * Combo box support
 */
public class SelectionEditorPanel$ComboPropConn<T> extends SelectionEditorPanel$ASinglePropConnection<guiComboBox<T>> {
	private final String d_actionName;

	public SelectionEditorPanel$ComboPropConn(final CompElementActions.IObjectProp<ICompElement,T> propKey, final guiComboBox<T> control) {
		this(Intl.intl("Set Property"), propKey, control);
	}

	public SelectionEditorPanel$ComboPropConn(final String actionName, final CompElementActions.IObjectProp<ICompElement,T> propKey, final guiComboBox<T> control) {
		super(propKey, control);
		d_actionName = actionName;
		// The connection listens to its own combo; item events drive onControlChanged.
		control.addItemListener(this);

		// If we have a merlin combo box, use its update lock too
		if (control instanceof MerlinComboBox)
			setUpdateLock(((MerlinComboBox<?>)control).getUpdateLock());
	}

	/**
	 * ItemListener: catches selection change event
	 */
	@Override
	public void itemStateChanged(final ItemEvent ev) {

		// Consider only selection events
		if (ev.getStateChange() == ItemEvent.SELECTED) {

			// Prevent loop of notifications to observers
			if (isLocked())
				return;

			// Pass along event, but after we return to event loop
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					onControlChanged();
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void initFromProp(final Object _propKey, final Collection<? extends ICompElement> objs,
			final guiComboBox<T> control) {
		// Disable messaging while updating
		final IListenerStripper strip = guiUtil.stripListeners(control);

		// Populate components with object data
		final CompElementActions.IObjectProp<ICompElement,T> prop = (CompElementActions.IObjectProp<ICompElement,T>)_propKey;
		final Object comp = prop.get(MerlinApp.getApp().getData(), objs);
		// Mixed or unsupported values show as no selection.
		if ((comp == ICompElement.NON_UNIFORM) || (comp == ICompElement.NOT_SUPPORTED))
			control.setSelectedItem(null);
		else
			control.setSelectedItem(comp);
		control.setModified(false);

		// Restore messaging
		strip.restore();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setProp(final Object _propKey,
			final Collection<? extends ICompElement> objs,
			final guiComboBox<T> control) {

		// Don't override property if control selection unset & not editable
		if (!control.isEditable() && (control.getSelectedIndex() < 0))
			return;

		// Store to object
		final CompElementActions.IObjectProp<ICompElement,T> prop = (CompElementActions.IObjectProp<ICompElement,T>)_propKey;
		SelectionEditorPanel.setPropRecursive(d_actionName, prop, objs, control.getSelectedItem());

		// If the property changed does not equal the property set, update to reflect
		initFromProp(_propKey, objs, control);
	}
}
