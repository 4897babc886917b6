/*
 * Builds the general attractor section: a pop-up filter of occupant tags, an editor for occupant
 * reaction time and a check box to remember outside awareness, each connected to its attractor
 * property. The two value editors add their own components to the grid after a label, so each of
 * those rows is closed with nextRow. testProps checks only the reaction time and
 * remember-awareness properties.
 */
package merlin.mv.gui;

import java.util.Set;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.tag.Tag;
import merlin.gui.TagsEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.value.PopupValEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.value.IValEditor;

/** Effect: Attractor General. */
@SuppressWarnings("serial")
class SelectionEditorPanel$AttractorGenSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$AttractorGenSect(final MerlinData data) {
		// The supplier builds a new tag filter editor each time it is called. The pop-up's summary
		// text is the filter formatted with 30 as its argument.
		final Supplier supplier = () -> new ObjsFilterEditor<Tag>(new ObjsFilterEditorComponents<Tag>(null, Tag.class, new TagsEditor(true)));
		final IValEditor<ObjsFilter> tag_fld = new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Allow Occupants with Tags"), supplier, f -> f.format(30));
		addConnection(new SelectionEditorPanel$ValEditorConn<ObjsFilter, javax.swing.JComponent>(new CompElementActions.DefProp(Attractor.OCC_TAG_FILTER), tag_fld));

		final IValEditor<IAttractorTime> react_time = IAttractorTime.newEditor(data, true);
		addConnection(new SelectionEditorPanel$ValEditorConn<IAttractorTime, javax.swing.JComponent>(new CompElementActions.DefProp(Attractor.OCC_REACT_TIME), react_time));

		final guiUtil.ScenarioComp remember_awareness = SelectionEditorPanel.checkBoxOverride(this, Attractor.REMEMBER_OUTSIDE_AWARENESS, false);
		addConnection(new SelectionEditorPanel$BoolPropConnection(new CompElementActions.DefProp(Attractor.REMEMBER_OUTSIDE_AWARENESS), (guiMultiStateCheckBox) remember_awareness.comp));

		final GridBagHelper h = new GridBagHelper(this);
		h.rowSpace = 1;

		h.add(SelectionEditorPanel.lblOverride(this, Attractor.OCC_TAG_FILTER));
		tag_fld.add(h);
		h.nextRow();

		h.add(SelectionEditorPanel.lblOverride(this, Attractor.OCC_REACT_TIME));
		react_time.add(h);
		h.nextRow();

		// The check box ScenarioComp carries its own label, so it fills a whole row by itself.
		h.addRow(remember_awareness, 0);
	}

	public static boolean testProps(final Set<Object> props) {
		return props.contains(Attractor.OCC_REACT_TIME) && props.contains(Attractor.REMEMBER_OUTSIDE_AWARENESS);
	} 
}
