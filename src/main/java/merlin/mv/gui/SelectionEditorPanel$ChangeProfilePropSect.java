/*
 * Edits the value that change-profile-property objects assign. A disabled combo box shows which
 * profile property is chosen, and a value editor obtained from that property edits the value. Two
 * connections and a layout runnable share a one-slot editor array. Whenever the value connection
 * reads the selection, it swaps in a fresh editor, rebuilds the layout and loads the value. A
 * commit listener is moved onto each new editor so that user edits are written back through
 * setProp.
 */
package merlin.mv.gui;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.property.IDisplayProp;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.Nullable;

class SelectionEditorPanel$ChangeProfilePropSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$ChangeProfilePropSect(final MerlinData data) {
		final guiComboBox<IDisplayProp> box = (guiComboBox) NewChangeProfilePropPnl.createPropCombo(true);
		// The combo only reflects the chosen property; it starts disabled so the property is not
		// picked from this section.
		box.setEnabled(false);

		// Single-slot array so the lambda and the anonymous connection can replace the editor;
		// null means the selection has no common IDisplayProp and the layout then shows the
		// mixed-types label.
		final IValEditor[] editors = new IValEditor[1];

		// Rebuilds the layout around the current value editor
		final Runnable runnable = () -> {
			// Clears earlier rows so each run rebuilds the panel from scratch instead of appending
			// duplicate rows.
			removeAll();
			GridBagHelper b = new GridBagHelper(SelectionEditorPanel$ChangeProfilePropSect.this);
			b.rowSpace = 1;

			// row 1: set property
			b.addRow(SelectionEditorPanel.lblOverride(this, ChangeProfileProp.PROFILE_PROP), box, 0, 1.0);

			// row 2: set value
			b.add(new Object[] { SelectionEditorPanel.lblOverride(this, ChangeProfileProp.VALUE) });
			if (editors[0] == null) {
				b.add(Intl.intl("<mixed property types>"), 0, 1.0);
			} else {
				editors[0].add(b);
			}
			b.nextRow();	// ensure new row

			// Lays out the newly added children so the swapped editor appears.
			validate();
		};

		// Profile prop combo box connection
		{
			final CompElementActions.DefProp<IDisplayProp> prop =
				new CompElementActions.DefProp<IDisplayProp>(ChangeProfileProp.PROFILE_PROP) {
				};
			addConnection(new SelectionEditorPanel$ComboPropConn<IDisplayProp>(prop, box));
		}

		// value editor connection
		{
			addConnection(new SelectionEditorPanel$ASinglePropConnection<guiPanel>(new CompElementActions.DefProp<>(ChangeProfileProp.VALUE), this) {
				@Override
				public void bind(final Collection<ICompElement> objs) {
					// The listener goes on after super.bind, and release removes it before
					// super.release, so it is attached only while objects are bound.
					super.bind(objs);
					if (editors[0] != null)
						editors[0].addValueListener(commitListener);
				}

				@Override
				public void release() {
					if (editors[0] != null)
						editors[0].removeValueListener(commitListener);
					super.release();
				}

				@Override
				public void update(final Events ev) {
					// Defers the refresh to the event queue so it runs after the current event
					// finishes.
					EventQueue.invokeLater(() -> super.update(ev));
				}

				@SuppressWarnings({"unchecked","rawtypes"})
				@Override
				public void initFromProp(final Object _propKey, final Collection<? extends ICompElement> objs, final guiPanel panel) {
					// Detach from the outgoing editor first, otherwise the old editor could still
					// trigger commits.
					if (editors[0] != null)
						editors[0].removeValueListener(commitListener);

					final Object p = Composite.getProperty(ChangeProfileProp.PROFILE_PROP, objs);
					// Covers selections whose chosen property is not an IDisplayProp; the listener
					// is not reattached in this case.
					if (!(p instanceof IDisplayProp)) {
						editors[0] = null;
						runnable.run();
						return;
					}
					final IDisplayProp disp = (IDisplayProp)p;

					// Get editor component for the property
					editors[0] = (IValEditor)disp.newValueEditor(data, false).get();

					// Lookup value
					Object v = Composite.getProperty(ChangeProfileProp.VALUE, objs);
					// Mixed or unsupported values become null so the editor shows no value.
					if (v == Composite.NOT_SUPPORTED || v == Composite.NON_UNIFORM)
						v = null;
					// The layout is built before setValue, and the listener is added only
					// afterwards. This keeps loading the value from firing a commit, and
					// setModified(false) marks the section unedited.
					runnable.run();
					editors[0].setValue(v);
					SelectionEditorPanel$ChangeProfilePropSect.this.setModified(false);

					editors[0].addValueListener(commitListener);
				}

				// Any value change runs forceCommit through runCommitOp, passing whether objects
				// are bound and the connection's update lock.
				PropertyChangeListener commitListener = (ev) -> SelectionEditorPanel.runCommitOp(getClass(), "propertyChange",
						!isDataEmpty(), getUpdateLock(), (app, d) -> forceCommit());

				@SuppressWarnings({"unchecked","rawtypes"})
				@Override
				public void setProp(final Object _propKey, final Collection<? extends ICompElement> objs, final guiPanel panel) {
					assert editors[0] != null;

					// No editor to take the value from
					if (editors[0] == null) {
						// Do nothing
						return;
					}

					// Generate transformer
					final Function<MerlinData, Optional<Nullable<?>>> fxn = (d)-> {
						// A null commit result becomes an empty Optional; any other value is
						// wrapped in Nullable.
						final Object v = editors[0].commit(d);
						if (v == null)
							return Optional.empty();
						return Optional.of(Nullable.of(v));
					};

					// Set property
					SelectionEditorPanel.setComputedPropRecursive(Intl.intl("Set Value"),
						new CompElementActions.DefProp<>(ChangeProfileProp.VALUE), objs, fxn);

					// Clears the modified flag once the value has been handed to
					// setComputedPropRecursive.
					SelectionEditorPanel$ChangeProfilePropSect.this.setModified(false);
				}
			});
		}
	}
}
