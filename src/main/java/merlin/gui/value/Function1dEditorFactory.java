/*
 * Assembles MultiValEditor choices for editing IFunction1d properties. Each Type constant supplies
 * its entries through a GetEntries callback, getEntries gathers them for the requested types, and
 * nullable puts a null-producing fixed entry first. Each entry has short and long labels, an
 * editor, a predicate matching values it owns, a validity check, and a coercion that turns the
 * current value, or the default when that value is null, into the entry's type. Popup-wrapped
 * editors label their button through format.
 */
package merlin.gui.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp$PredefFunction;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.gui.value.MultiValEditor.Entry;
import merlin.gui.value.PopupValEditor.Mode;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.theUtil;

public class Function1dEditorFactory {
	/**
	 * The two flags decide membership in OCC_FLOWRATE_TYPES and GENERAL_TYPES. For example, PREDEF
	 * is only general, while PER_OCC and SCHEDULED are only for occupant flow rates.
	 */
	public enum Type {
		CONSTANT(true, true, (prop, popup, dflt, cons) -> cons.accept(getConstEntry(prop, dflt))),
		/**
		 * The flag received here is negated before reaching the entry builders, so true yields
		 * direct editors and false yields popup-wrapped ones.
		 */
		VARYING(true, true, (prop, popup, dflt, cons) -> cons.accept(getPiecewiseEntry(prop, !popup, dflt))),
		PREDEF(false, true, (prop, popup, dflt, cons) -> getPredefEntries(prop, cons)),
		PER_OCC(true, false, (prop, popup, dflt, cons) -> cons.accept(getPerOccEntry(prop, !popup, dflt))),
		SCHEDULED(true, false, (prop, popup, dflt, cons) -> cons.accept(getRandomizedFlowrateEntry(prop, !popup, dflt)));
		
		public final boolean occFlowrate;
		public final boolean general;
		public final GetEntries getEntries;
		Type(boolean occFlowrate, boolean general, GetEntries getEntries) {
			this.occFlowrate = occFlowrate;
			this.general = general;
			this.getEntries = getEntries;
		}
	}
	public interface GetEntries {
		public void get(Function1dProp prop, boolean gui, Supplier<IFunction1d> dflt, Consumer<? super Entry<IFunction1d, ? extends IFunction1d>> cons);
	}
	
	public static final EnumSet<Type> GENERAL_TYPES = theUtil.filterEnum(Type.class, t -> t.general);
	public static final EnumSet<Type> OCC_FLOWRATE_TYPES = theUtil.filterEnum(Type.class, t -> t.occFlowrate);
	
	public static IValEditor<IFunction1d> nonNullable(Function1dProp prop, boolean gui, Supplier<IFunction1d> dflt, EnumSet<Type> types) {
		return new MultiValEditor<>(IFunction1d.class, getEntries(prop, gui, dflt, types), false);
	}
	
	public static IValEditor<IFunction1d> nullable(Function1dProp prop, boolean gui, String emptyShort, String emptyLong, Supplier<IFunction1d> dflt,  EnumSet<Type> types) {
		List<Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
		IValEditor<IFunction1d> editor = new FixedValEditor<IFunction1d>(IFunction1d.class, null);
		// This entry matches only a null value, is always valid, and turns any value into null.
		entries.add(new Entry<>(emptyShort, emptyLong, editor, val -> val == null, () -> true, val -> null));
		
		entries.addAll(getEntries(prop, gui, dflt, types));
		return new MultiValEditor<>(IFunction1d.class, entries, false);
	}
	
	public static List<Entry<IFunction1d, ? extends IFunction1d>> getEntries(Function1dProp prop, boolean gui, Supplier<IFunction1d> dflt, EnumSet<Type> types) {
		List<Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
		// An EnumSet iterates in declaration order, so entries follow the order of Type's
		// constants whatever order the caller had in mind.
		for(Type type : types)
			type.getEntries.get(prop, gui, dflt, entries::add);
		return entries;
	}
	
	//handles all for PREDEF
	static void getPredefEntries(Function1dProp prop, Consumer<? super Entry<IFunction1d, ? extends IFunction1d>> cons) {
		// Adds one fixed entry per predefined function. Each function is called with a null
		// component both to build its value and to match values through safeEquals.
		for(Function1dProp$PredefFunction pd : prop.predef) {
			IValEditor<IFunction1d> editor = new FixedValEditor<>(IFunction1d.class, pd.getFunction.apply(null));
			Entry<IFunction1d, IFunction1d> entry = new Entry<IFunction1d, IFunction1d>(
					pd.shortDesc, pd.longDesc, editor, val -> safeEquals(pd.getFunction, val), () -> true, 
					val -> pd.getFunction.apply(null));
			cons.accept(entry);
		}
	}
	
	//handles safe equality
	private static boolean safeEquals(Function<Component, IFunction1d> predef, IFunction1d val) {
		IFunction1d pd = predef.apply(null);
		if(pd == null)
			return val == null;
		else
			return pd.equals(val);
	}
	
	static Entry<IFunction1d, PiecewiseFunction1d> getPiecewiseEntry(Function1dProp prop, boolean gui, Supplier<IFunction1d> dflt) {
		Supplier<IValEditor<PiecewiseFunction1d>> editor = () -> new PiecewiseFunction1dEditor(prop);
		return getOptionalPopupEntry(prop, gui, dflt, editor, PiecewiseFunction1d.class, 
				Intl.intl("From Table"), "<html>" + String.format(Intl.intl("Enter <b>%1$s</b> as a function of <b>%2$s</b>."), prop.y.desc, prop.x.desc),
				fcn -> fcn.toPiecewise(prop));
	}
	
	static Entry<IFunction1d, ImpulseFunction1d> getPerOccEntry(Function1dProp prop, boolean gui, Supplier<IFunction1d> dflt) {
		Supplier<IValEditor<ImpulseFunction1d>> editor = () -> new ByTimeFlowrateEditor(prop);
		return getOptionalPopupEntry(prop, gui, dflt, editor, ImpulseFunction1d.class, 
				Intl.intl("By Time"), "<html>" + String.format(Intl.intl("Enter the time at which each occupant enters the simulation.")),
				fcn -> fcn.toImpulse(prop));
	}
	
	static Entry<IFunction1d, RandomizedImpulseFunction1d> getRandomizedFlowrateEntry(Function1dProp prop, boolean gui, Supplier<IFunction1d> dflt) {
		Supplier<IValEditor<RandomizedImpulseFunction1d>> editor = () -> new ScheduledFlowrateEditor(prop);
		return getOptionalPopupEntry(prop, gui, dflt, editor, RandomizedImpulseFunction1d.class, 
				Intl.intl("Scheduled"), "<html>" + String.format(Intl.intl("Enter timed insertion intervals with optional random distributions.")),
				fcn -> fcn.toRandomizedImpulse(prop));
	}
	
	/**
	 * In gui mode the editor is a popup, and validity runs its editValue, so choosing the entry
	 * opens the popup. Otherwise the editor is created immediately and is always valid. Any
	 * non-null value matches.
	 */
	private static <T extends IFunction1d> Entry<IFunction1d, T> getOptionalPopupEntry(Function1dProp prop, boolean gui, Supplier<IFunction1d> dflt, 
			Supplier<? extends IValEditor<T>> editor, Class<T> valClass, String short_, String long_, Function<IFunction1d, T> coerce) {
		IValEditor<T> valEditor;
		BooleanSupplier valid;
		
		if(gui) {
			PopupValEditor<T> popupEditor = new PopupValEditor<T>(Mode.HTML, valClass, prop.desc, editor, fcn -> format(prop, fcn));
			valEditor = popupEditor;
			valid = () -> popupEditor.editValue();
		} else {
			valEditor = editor.get();
			valid = () -> true;
		}
		
		// When the current value is null the default supplier is used, so switching away from the
		// null entry starts from dflt.
		return new Entry<IFunction1d, T>(short_, long_, valEditor, fcn -> fcn != null, valid, 
				val -> coerce.apply(val != null ? val : dflt.get()));
	}
	
	static Entry<IFunction1d, ConstFunction1d> getConstEntry(Function1dProp prop, Supplier<IFunction1d> dflt) {
		ConstFunction1dEditor editor = new ConstFunction1dEditor(prop); 
		// Follows the same pattern as the popup entries, with the coerced result cast to
		// ConstFunction1d.
		return new Entry<IFunction1d, ConstFunction1d>(Intl.intl("Constant"), "<html>" + String.format(Intl.intl("Enter <b>%s</b> as a constant value."), prop.y.desc), 
				editor, val -> val != null, () -> true, val -> (ConstFunction1d)(val != null ? val : dflt.get()).toConstant(prop));
	}
	
	/**
	 * Produces HTML-escaped popup text: null shows as mixed, a match with a predefined function
	 * shows its short description in angle brackets, and any other value shows as edit.
	 */
	public static String format(Function1dProp prop, IFunction1d fcn) {
		if(fcn == null) {
			return Intl.intl("&lt;mixed&gt;");
		}
		
		for(Function1dProp$PredefFunction pd : prop.predef)
			if(safeEquals(pd.getFunction, fcn))
				return "&lt;" + pd.shortDesc + "&gt;";
		return Intl.intl("&lt;edit&gt;");
	}
}
