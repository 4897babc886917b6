/*
 * Bundles a mode combo box, an accept/reject combo box and a set chooser into one restriction
 * editor, with an optional label in front. Selecting the from-list mode shows the accept/reject
 * combo and the chooser, and any other mode hides them. Selection events from both combos and
 * value events from the chooser are funnelled into one Comm, so a single observer sees every edit.
 * Callers fill the widgets with load, read them back with save or commit, and place them either in
 * a GridBagHelper row or in a MigLayout panel.
 */
package merlin.gui.filter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Pair;

public class ObjRestrictionEditorComponents<ModeT,ObjT>
{
	/**
	 * Builds a SetChooser over the given source, with the localized "none" as its empty text and
	 * the predicate passed through unchanged.
	 */
	public static <DataT extends IMerlinObj> SetChooser<DataT> newChooser(MerlinData data,
		String prompt, Class<DataT> objClass, Composite<?> source, Predicate<? super DataT> filter)
	{
		return new SetChooser<DataT>(data, prompt, Intl.intl("none"),
		  1, source, objClass, filter);
	}
	
	public final Class<ObjT> clazz;
	public final Component d_compLbl;
	public final guiComboBox<ModeT> d_modeCB;
	public final IValEditor<Set<ObjT>> d_chooser;
	public final guiComboBox<Boolean> d_acceptCB;
	/**
	 * The one mode that shows the accept/reject combo and the chooser, and the only mode for which
	 * save returns the chooser's set. It is compared with ==, so it must be the same instance as
	 * the matching item in the mode list.
	 */
	public final ModeT d_fromListMode;
	private final Comm d_comm;
	
	public ObjRestrictionEditorComponents(Component compLbl,
		Class<ObjT> clazz,
		IValEditor<Set<ObjT>> chooser,
		Function<ModeT,Pair<String,String>> modeMapper,
		ModeT fromListMode,
		@SuppressWarnings("unchecked") ModeT... modes)
	{
		// Wraps the varargs as a list in the given order and defers to the collection constructor.
		this(compLbl, clazz, chooser, modeMapper, fromListMode, Arrays.asList(modes));
	}
	
	public ObjRestrictionEditorComponents(Component compLbl,
		Class<ObjT> clazz,
		IValEditor<Set<ObjT>> chooser,
		Function<ModeT,Pair<String,String>> modeMapper,
		ModeT fromListMode,
		Collection<ModeT> modeList)
	{
		this.clazz = clazz;
		d_fromListMode = fromListMode;
		
		d_compLbl = compLbl;
		d_modeCB = guiUtil.newCombo((mode) -> {
			// A null item is rendered as "<mixed>" without calling modeMapper, so the mapper never
			// receives null. This is what shows after load clears the selection.
			if (mode == null) return new Pair<>("<mixed>", null);
			return modeMapper.apply(mode);
		}, modeList);
		d_chooser = chooser;
		d_acceptCB = guiUtil.newCombo(
		  true, Intl.intl("Accept"), false, Intl.intl("Reject"));
		
		{
			// accept/reject and the chooser only apply to the from-list mode
			Runnable toggleAcceptReject = () -> {
				boolean showChooser = (d_modeCB.getSelectedItem() == d_fromListMode);
				d_acceptCB.setVisible(showChooser);
				d_chooser.getComponent().setVisible(showChooser);
			};
			// This listener also runs on DESELECTED events, so it fires twice per change; that is
			// harmless because it only reads the current selection.
			d_modeCB.addItemListener((e) -> toggleAcceptReject.run());
			// Run once right away so the initial visibility matches the initial selection before
			// any item event arrives.
			toggleAcceptReject.run();
		}
		
		// wire the editor to generate touch events
		d_comm = new Comm();
		ItemListener listener = (e) -> {
			// A combo change fires a DESELECTED and a SELECTED event, so forwarding only SELECTED
			// yields one touch per change.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				d_comm.itemStateChanged(e);
			}
		};
		d_modeCB.addItemListener(listener);
		d_acceptCB.addItemListener(listener);
		d_chooser.addValueListener((e) -> d_comm.touch(e));
	}
	
	public Comm getComm() {
		return d_comm;
	}
	
	public boolean isLive() {
		return d_chooser.isLive();
	}
	
	public void addToLayout(GridBagHelper gbh) {
		Dimension prefSize = new Dimension(220, 24);
		
		guiPanel panel = new guiPanel();
		panel.setPreferredSize(prefSize);
		GridBagHelper gbhPanel = new GridBagHelper(panel);
		// The accept/reject combo and the chooser share one sub-panel, so they occupy a single
		// cell beside the mode combo.
		gbhPanel.addRow(d_acceptCB, d_chooser.getComponent(), new double[]{1.0, 0.0});
		
		if (d_compLbl != null)
		{
			gbh.addRow(d_compLbl, d_modeCB, panel, new double[]{1.0, 0.0});
		}
		else
		{
			gbh.addRow(d_modeCB, panel, new double[]{1.0, 0.0});
		}
	}
	
	public void addToLayout(guiPanel panel) {
		Dimension prefSize = new Dimension(220, 24);
		guiPanel dataPanel = new guiPanel();
		dataPanel.setPreferredSize(prefSize);
		GridBagHelper gbhPanel = new GridBagHelper(dataPanel);
		gbhPanel.addRow(d_acceptCB, d_chooser.getComponent(), new double[]{1.0, 0.0});
		
		// The class must equal MigLayout exactly; any other layout, including a subclass, is
		// replaced, and the panel's earlier constraints are lost.
		if (! panel.getLayout().getClass().equals(MigLayout.class)) {
			panel.setLayout(new MigLayout("insets 0"));
		}
		
		if (d_compLbl != null)
		{
			panel.add(d_compLbl, "grow");
			panel.add(d_modeCB, "grow");
			// "span, wrap" lets the data panel fill the rest of the row and then end it, so
			// repeated calls stack rows.
			panel.add(dataPanel, "grow, span, wrap");
		}
		else
		{
			panel.add(d_modeCB, "grow");
			panel.add(dataPanel, "grow, span, wrap");
		}
	}
	
	/**
	 * Fails only when no mode is selected, which is the "<mixed>" state; isCommit and the
	 * chooser's contents are not checked here.
	 */
	public boolean validateData(Component owner, boolean showError, boolean isCommit)
	{
		//check for empty selection
		if (d_modeCB.getSelectedItem() == null)
		{
			if (showError) {
				String msg = Intl.intl("An empty selection is not allowed.");
				JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(owner), msg,
				  Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		return true;
	}
	
	public void load(ModeT mode, boolean accept, Set<ObjT> objs) {
		if (mode == null) {
			// Index -1 clears the selection, so validateData fails and save returns null until the
			// user picks a mode.
			d_modeCB.setSelectedIndex(-1);
		} else {
			d_modeCB.setSelectedItem(mode);
		}
		// The accept flag and the set are loaded even when hidden, so switching back to the
		// from-list mode shows them again.
		d_acceptCB.setSelectedItem(accept);
		d_chooser.setValue(objs);
	}
	
	/**
	 * A snapshot of one restriction: the mode, the accept flag and the chosen objects, stored as
	 * given.
	 */
	public static class Data<ModeT, ObjT>
	{
		public final ModeT mode;
		public final boolean accepted;
		public final Set<ObjT> objs;
		
		public Data(ModeT mode, boolean accepted, Set<ObjT> objs) {
			this.mode = mode;
			this.accepted = accepted;
			this.objs = objs;
		}
	}
	/**
	 * Returns null when no mode is selected. The from-list mode yields the combo's accept flag and
	 * the chooser's set. Any other mode yields accepted=true and an empty set, discarding the
	 * hidden inputs; for example, a Reject choice with {a,b} under such a mode saves as (mode,
	 * true, {}).
	 */
	public Data<ModeT,ObjT> save()
	{
		ModeT mode = d_modeCB.getSelectedItem();
		if (mode == null) {
			return null;
		}
		
		if (mode == d_fromListMode) {
			return new Data<>(mode,
			  d_acceptCB.getSelectedItem(), d_chooser.getValue());
		}
		
		return new Data<>(mode, true, Collections.emptySet());
	}
	
	public Data<ModeT,ObjT> commit(Mediator m)
	{
		// The chooser commits first, and a null result aborts with null. Its returned set is not
		// used directly, because save reads the chooser value again.
		Set<ObjT> choice = d_chooser.commit(m);
		if (choice == null) {
			return null;
		}
		
		return save();
	}
	
	public String formatNonLiveValue(Function<Data<ModeT,String>,String> modeStringFormatter)
	{
		// Requires a chooser that is not live.
		assert (! isLive());
		
		ModeT mode = d_modeCB.getSelectedItem();
		if (mode == null) {
			return null;
		}
		
		// Null when the chooser has no text form, so the whole value is then unformattable.
		String objStr = d_chooser.formatNonLiveValue();
		if (objStr == null) {
			return null;
		}
		
		// The chooser's text is wrapped as a one-element set so the formatter receives the same
		// Data shape. Unlike save, the accept flag is passed as shown for every mode.
		Data<ModeT,String> data = new Data<>(mode,
		  d_acceptCB.getSelectedItem(),
		  Collections.singleton(objStr));
		
		return modeStringFormatter.apply(data);
	}
}
