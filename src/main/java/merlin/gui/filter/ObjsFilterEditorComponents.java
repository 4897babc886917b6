/*
 * Specialises the restriction editor to ObjsFilter.Mode, offering every value of ObjsFilter.Mode
 * with FROM_LIST as the list mode and labelling each item as HTML from its name and description.
 * The accept flag shown in the editor is the negation of the filter's rejected flag in both
 * directions, both when loading and when building a filter.
 */
package merlin.gui.filter;

import java.awt.Component;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Predicates;

/**
 * Represents the editor components that make up {@link ObjsFilterEditor}. Also provides
 * methods for saving and loading the filter values managed by this class.
 */

public class ObjsFilterEditorComponents<T> extends ObjRestrictionEditorComponents<ObjsFilter.Mode,T>
{
	/**
	 * The same chooser as the base factory, but with an always-true predicate.
	 */
	public static <DataT extends IMerlinObj> SetChooser<DataT> newChooser(MerlinData data,
		String prompt, Class<DataT> objClass, Composite<? super DataT> source)
	{
		return ObjRestrictionEditorComponents.newChooser(
		  data, prompt, objClass, source, Predicates.alwaysTrue());
	}
	
	public ObjsFilterEditorComponents(String desc, Class<T> clazz, IValEditor<Set<T>> chooser) {
		super(
		  formatDescLabel(desc), clazz, chooser, (mode) -> {
			  return guiUtil.encodeToHtmlLabel(mode.name, mode.desc);
		  },
		  ObjsFilter.Mode.FROM_LIST, ObjsFilter.Mode.values());
	}
	
	/**
	 * Lets the caller build the label component from the formatted text; the maker receives null
	 * when desc is null.
	 */
	public ObjsFilterEditorComponents(String desc,
		Function<String,? extends Component> parentLabelMaker,
		Class<T> clazz, IValEditor<Set<T>> chooser)
	{
		super(
		  parentLabelMaker.apply(formatDescString(desc)), clazz, chooser, (mode) -> {
			  return guiUtil.encodeToHtmlLabel(mode.name, mode.desc);
		  },
		  ObjsFilter.Mode.FROM_LIST, ObjsFilter.Mode.values());
	}
	
	/**
	 * Returns no label when desc is null, so the row starts at the mode combo.
	 */
	private static guiLabel formatDescLabel(String desc)
	{
		String label = formatDescString(desc);
		if (label != null) {
			return new guiLabel(label);
		}
		return null;
	}
	
	private static String formatDescString(String desc)
	{
		if (desc != null) {
			// The localized pattern takes desc as its single argument; for example, "scripts"
			// becomes "Allowed scripts:".
			return String.format(Intl.intl("Allowed %s:"), desc);
		}
		return null;
	}
	
	public void setValue(ObjsFilter<T> filter)
	{
		// A null filter loads the "<mixed>" state with Accept and an empty set, so getValue
		// returns null until a mode is picked.
		if (filter == null) {
			load(null, true, Collections.emptySet());
			return;
		}
		load(filter.mode, ! filter.rejected, filter.objects);
	}
	
	public ObjsFilter<T> getValue() {
		return constructValue(save());
	}
	
	public ObjsFilter<T> commitValue(Mediator m)
	{
		return constructValue(commit(m));
	}
	
	private static <T> ObjsFilter<T> constructValue(Data<ObjsFilter.Mode,T> data)
	{
		// A null snapshot, meaning no mode or a failed commit, maps to a null filter.
		return (data == null) ? null
		  : new ObjsFilter<>(data.mode, ! data.accepted, data.objs);
	}
	
	public String formatNonLiveValue()
	{
		return formatNonLiveValue((data) -> {
			// Builds a string-typed filter whose only object is the chooser's text and formats it
			// with Integer.MAX_VALUE as the argument.
			ObjsFilter<String> filter = new ObjsFilter<>(data.mode, ! data.accepted, data.objs);
			return filter.format(Integer.MAX_VALUE);
		});
	}
}
