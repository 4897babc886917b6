/*
 * Builds an edit panel over an AttractorBuilder. For each listed prop that has a value editor, it
 * adds a labelled row and a PropEditor pairing that prop with its editor, followed by a Create
 * section. updateFromProps loads every editor from the builder, and updateToProps writes them all
 * back between pause and resume. Create validates the input and asks the builder to create the
 * trigger.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.AttractorBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.IDisplayProp;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * Panel of the new-trigger tool: the settings the attractor builder hands to each trigger it
 * creates (behavior, wait time, rank, awareness, influence, occupant filter), then Create. The
 * location comes from the tool's click.
 */
public class NewAttractorPanel extends APropEditPanel<AttractorBuilder>
{
	private static final long serialVersionUID = 1L;

	/** The builder settings shown here, in display order. */
	private static final IDisplayProp<?>[] PROPS = {
		Attractor.BEHAVIOR,
		Attractor.WAIT_TIME,
		Attractor.RANK,
		Attractor.REQUIRES_COMPLETION,
		Attractor.AWARENESS,
		Attractor.INFLUENCE_RADIUS,
		Attractor.ROOMS,
		Attractor.OCC_REACT_TIME,
		Attractor.IGNORE_OCC_SUSC,
		AttractorBuilder.OCC_TAG_FILTER,
	};

	/** One editor per shown prop; props without a value editor are left out. */
	private final List<PropEditor<?>> d_editors = new ArrayList<>();

	/**
	 * Ties one prop to its editor under a single type parameter, so load and save keep the value
	 * types matched without casts.
	 */
	private static class PropEditor<T>
	{
		final IDisplayProp<T> prop;
		final IValEditor<T> editor;

		PropEditor(IDisplayProp<T> prop, IValEditor<T> editor)
		{
			this.prop = prop;
			this.editor = editor;
		}

		void load(AttractorBuilder b)
		{
			// Reads through asProp, the same key that keys() registered for this prop.
			editor.setValue(b.get(prop.asProp()));
		}

		void save(AttractorBuilder b)
		{
			b.set(prop.asProp(), editor.getValue());
		}
	}

	public NewAttractorPanel(MerlinData data)
	{
		// The panel is keyed by every listed prop, including any prop left without an editor.
		super(keys());

		guiPanel propsPnl = new guiPanel();
		GridBagHelper helper = new GridBagHelper(propsPnl);
		helper.rowSpace = 1;
		for (IDisplayProp<?> p : PROPS)
			addEditor(data, helper, p);

		// The prop rows come first, then a separator, then the Create section.
		addSection(propsPnl);
		addSeparator();
		addSection(new CreatePanel());
	}

	private static Object[] keys()
	{
		// One key per prop, in PROPS order.
		Object[] keys = new Object[PROPS.length];
		for (int i = 0; i < PROPS.length; i++)
			keys[i] = PROPS[i].asProp();
		return keys;
	}

	private <T> void addEditor(MerlinData data, GridBagHelper helper, IDisplayProp<T> p)
	{
		// An empty optional adds neither a row nor an editor, so that prop is never loaded or
		// saved here.
		p.newValueEditor(data, false).ifPresent(ed -> {
			d_editors.add(new PropEditor<>(p, ed));
			addDefaultListener(ed);
			guiLabel lbl = new guiLabel(p.getNameWithColon());
			lbl.setToolTipText(p.getHtmlDescr());
			helper.add(lbl);
			// The editor lays out its own components after the label in the current row.
			ed.add(helper);
			helper.nextRow();
		});
	}

	@Override
	protected void updateFromProps(AttractorBuilder props)
	{
		for (PropEditor<?> e : d_editors)
			e.load(props);
	}

	@Override
	protected void updateToProps(AttractorBuilder props)
	{
		// Every editor is saved in PROPS order between pause and resume of the builder.
		props.pause();
		for (PropEditor<?> e : d_editors)
			e.save(props);
		props.resume();
	}

	/**
	 * A separate panel over the same builder type that holds only the Create button. Its own
	 * props() supplies the builder to create with.
	 */
	static class CreatePanel extends APropEditPanel<AttractorBuilder>
	{
		private static final long serialVersionUID = 1L;

		private final JButton d_createBtn;

		public CreatePanel()
		{
			// initButton passes a callback with two arguments, s and m. m goes to both parameters
			// of validateData, and s goes to create.
			d_createBtn = initButton(new JButton(Intl.intl("Create")), (s, m) -> {
				// Invalid input aborts creation, so nothing is built from partial data.
				if (!this.validateData(m, m))
					return;
				props().create(s);
			});
			add(d_createBtn);
		}

		@Override
		public void update(java.util.Observable o, Object arg)
		{
			// Enabled only while the builder can make a trigger.
			if (props() != null)
				d_createBtn.setEnabled(props().isValid());
		}
	}
}
