package merlin.mv.gui.behaviors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import merlin.Intl;
import merlin.builders.ChangeProfilePropActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.property.IDisplayProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagHelper.Anchor;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Pair;

public class NewChangeProfilePropPnl extends ANewBehaviorActionPnl<ChangeProfilePropActionBuilder>
{
	private static final long serialVersionUID = 1L;

	private final MerlinData d_data;

	/**
	 * Every combo draws its grouped value list through this single static cache, so all instances
	 * share one list.
	 */
	private static final CachedValue<List<Object>> s_cachedComboValues = new CachedValue<>();

	public NewChangeProfilePropPnl(MerlinData data)
	{
		super();
		d_data = data;
		
		addSection(new BehaviorPnl<ChangeProfilePropActionBuilder>());
		addSeparator();
		addSection(new ActionCreatePnl<>());
	}
	
	
	/**
	 * Create a combo filled with profile properties, grouped by category.
	 * @param allowAll whether a null (mixed) selection is allowed
	 * @return the property combo
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static guiComboBox<Object> createPropCombo(boolean allowAll)
	{
		final Function<Object,String> nameFn = (o) -> 
		{
			// Null is shown as "<mixed>". It can only be chosen when allowAll is true.
			if (o == null)
				return Intl.intl("<mixed>");
			return (o instanceof IDisplayProp ? ((IDisplayProp)o).getDisplayName() : o.toString());
		};
		final Function<Object,String>         descFn = (o) -> { if (o instanceof IDisplayProp)
																{
																	String desc = ((IDisplayProp)o).getDisplayDesc();
																	String htmlDesc = desc.replace("\n", "<br>");
																	// Multi-line descriptions become HTML so their line
																	// breaks survive. For example, "a\nb" becomes
																	// "<html>a<br>b", while single-line text stays
																	// plain.
																	return !htmlDesc.equals(desc) ? "<html>" + htmlDesc : desc;
																}
																return null; };
		// Prepare combobox values
		List<Object> comboValues = s_cachedComboValues.get(() ->
		{
			// The TreeMap orders category names. Within each category the props are sorted
			// case-insensitively by display name.
			Map<String, List<Object>> profileProps = new TreeMap<>();
			OccProfile.streamProfileProps().filter(ChangeProfileProp.PROP_FILTER).forEach((p) -> 
			{
				profileProps.computeIfAbsent(p.getGroupDisplayName(), (l) -> new ArrayList<>()).add(p.asProp());
			});

			List<Object> comboValues2 = new ArrayList<>();
			for (Map.Entry<String, List<Object>> e : profileProps.entrySet())
			{
				Collections.sort(e.getValue(), (a,b) -> nameFn.apply(a).compareToIgnoreCase(nameFn.apply(b)));
				// The flat list interleaves headers and items as [category A, props of A...,
				// category B, props of B...]. Each category name is a plain String.
				comboValues2.add(e.getKey());
				comboValues2.addAll(e.getValue());
			}
			return comboValues2;
		});
		// Category header Strings are never selectable. Null is selectable only when allowAll is
		// true.
		Predicate<Object> typeFilter = allowAll ? (o) -> (o == null || o instanceof Prop) :
		                                          (o) -> (o instanceof Prop);
		guiComboBox<Object> combo = guiUtil.newCombo((o) -> new Pair<>(nameFn.apply(o), descFn.apply(o)), comboValues);
		combo.setSelectionFilter(typeFilter);

		//   Override minimum size with the preferred size
		combo.setMinimumSize(combo.getPreferredSize());
		
		//   Fix-up 'combo' Renderer used
		//     1- Change category names to be shown in BOLD
		//     2- Indent all items so items beneath the category labels stand out
		ListCellRenderer oldRenderer = combo.getRenderer();
		combo.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				Component c = oldRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				// String values are category headers and are drawn bold. Other non-null items get
				// four leading spaces so they sit indented under their header.
				if (value instanceof String)
				{
					Font f = c.getFont();
					f = f.deriveFont(Font.BOLD);
					c.setFont(f);
				}
				else
				{
					if (c instanceof JLabel && value != null)
					{
						JLabel lbl = (JLabel) c;
						lbl.setText("    " + lbl.getText());
					}
				}
				return c;
			}
		});
		return combo;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void activate()
	{
		guiComboBox<Object> combo = createPropCombo(false);

		guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Change Profile Property"), 9);
		dlg.getButton(1).setText(ANewBehaviorActionPnl.CREATE);
		
		final PropertyChangeListener dlgLayoutFn = (e) -> 
		{
			// layout dlg due to changed editor
			dlg.validate();
			if (dlg.isShowing())
				dlg.pack();
		};
		// This one-slot array lets the lambdas below swap in a new editor.
		final IValEditor[] editorHolder = { null };
		// updates the editor based on the selected combobox item
		final Runnable updateEditor = () ->
		{
			// The layout listener is detached from the old editor so a discarded editor cannot
			// re-pack the dialog.
			if (editorHolder[0] != null)
				editorHolder[0].removeValueListener(dlgLayoutFn);
			// This assumes the selection is an IDisplayProp. With allowAll false, the selection
			// filter keeps headers and null from being chosen.
			editorHolder[0] = (IValEditor) ((IDisplayProp)combo.getSelectedItem()).newValueEditor(d_data, true).get();
			editorHolder[0].addValueListener(dlgLayoutFn);
		};

		// initialize combobox and editor with current property type and value
		combo.setSelectedItem(props().get(ChangeProfileProp.PROFILE_PROP));
		updateEditor.run();
		// The editor starts from the stored value, whereas a later property change resets it to
		// that property's default.
		editorHolder[0].setValue(props().get(ChangeProfileProp.VALUE));

		// method to layout the parts of the dialog
		Runnable dlgLayoutMethod = () -> {
			guiPanel dlgPane = dlg.getDialogPane();
			// The pane is rebuilt from scratch because the value editor's components differ for
			// each property.
			dlgPane.removeAll();
			GridBagHelper helper = new GridBagHelper(dlgPane);
			helper.addRow(ChangeProfileProp.PROFILE_PROP.getNameWithColon(), combo, 0, 1.0);
			guiLabel valLbl = new guiLabel(ChangeProfileProp.VALUE.getNameWithColon());
			// ensure label in line with editor, editor position showing full editor means
			// editor requires a taller height than a single-line label, set height to a single-line text editor
			valLbl.setPreferredSize(new Dimension(valLbl.getPreferredSize().width, new JTextField().getPreferredSize().height));
			helper.add(valLbl, Anchor.TOP_LEFT);
			editorHolder[0].add(helper);
			helper.nextRow();
			helper.finalizeRows();
			
			// layout dlg due to changed components
			dlg.validate();
			if (dlg.isShowing())
			{
				dlg.pack();
				dlg.repaint();
			}
		};
		
		// update the dialog when the selected property changes
		combo.addItemListener((l) ->
		{
			if (l.getStateChange() != ItemEvent.SELECTED)
				return;
			Prop p2 = (Prop) l.getItem();
			updateEditor.run();
			editorHolder[0].setValue(p2.defVal);
			dlgLayoutMethod.run();
		});

		// initial layout of the dialog
		dlgLayoutMethod.run();
		// Any result other than button 1 (Create) cancels the action and leaves props unchanged.
		if (dlg.doModal() != 1)
		{
			cancel();
			return;
		}
		// set to combo value
		props().set(ChangeProfileProp.PROFILE_PROP, (IProfileProp)combo.getSelectedItem());
		
		// The value is read from the editor only inside this delayed-commit hook. The hook is
		// installed just around create() and reset to a no-op afterwards, so later commits do not
		// pull from this dialog's editor.
		props().setDelayedCommit((m,p) -> 
		{
			Object value = editorHolder[0].commit(d_data); // commit value to temporary location
			props().set(ChangeProfileProp.VALUE, value); // write value into scripting action
		});
		
		create();
		props().setDelayedCommit((m, p) -> {});
	}
}
