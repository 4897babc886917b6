/*
 * Builds a multi-choice editor for a distributed value with units. Each choice is an entry made of
 * a label, a description, a sub-editor, a non-null test, a has-value supplier and a function that
 * builds that entry's curve from a given value. getTypeTest merges the allowed Type constants into
 * one class predicate. getEntries asks that predicate about each curve class in turn and adds a
 * matching entry in the order disabled, automatic, constant, uniform, normal, log-normal,
 * discrete. In non-modal mode the distribution editors are embedded directly; otherwise each is
 * wrapped in a popup button editor.
 */
package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.stat.AutoCurve;
import merlin.data.stat.CurveUtil;
import merlin.data.stat.DisabledCurve;
import merlin.gui.value.AutoCurveEditor;
import merlin.gui.value.DisabledCurveEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PopupValEditor.Mode;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;

public class VerboseDistributedValEditor extends MultiValEditor<IDistributedVal<UnitDouble>> {
	private static final long serialVersionUID = -2729712180348926416L;
	/**
	 * Built by filtering Type on !placeholder; only DISABLED and AUTO set that flag, so
	 * constructors that take no type set leave both of them out.
	 */
	public static final EnumSet<Type> OPT_ALL = theUtil.filterEnum(Type.class, type -> !type.placeholder);
	/**
	 * Marker sub-interface that gives getEntries a concrete class to test for the discrete entry;
	 * DISCRETE accepts it because it is assignable to IUrn.
	 */
	interface UnitDoubleUrn extends IUrn<UnitDouble> {}
	/**
	 * Each constant pairs a placeholder flag with a class predicate; DISCRETE matches any IUrn
	 * subtype, while the others match exactly one curve class.
	 */
	public enum Type {
		DISABLED(true, c -> c.equals(DisabledCurve.class)),
		AUTO(true, c -> c.equals(AutoCurve.class)),
		CONSTANT(false, c -> c.equals(ConstantCurve.class)),
		UNIFORM(false, c -> c.equals(UniformCurve.class)),
		NORM(false, c -> c.equals(StdNormCurve.class)),
		LOGNORM(false, c -> c.equals(LogNormCurve.class)),
		DISCRETE(false, c -> IUrn.class.isAssignableFrom(c));
		
		public final boolean placeholder; // eg. does not need a value.
		public final Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> typeTest;
		Type(boolean placeholder, Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> typeTest) {
			this.placeholder = placeholder;
			this.typeTest = typeTest;
		}
	}
	
	/**
	 * Defaults the valid range to UnitDoubleVR.above(0, ...) in the SIUS unit for the given code.
	 */
	public VerboseDistributedValEditor(int unit, boolean nonModal) {
		this(unit, nonModal, UnitDoubleVR.above(0, SIUS.unit(unit), true));
	}
	/**
	 * The constructors chain down to the predicate-based one; a missing type set becomes OPT_ALL
	 * and a missing range becomes the above-zero range.
	 */
	public VerboseDistributedValEditor(int unit, boolean nonModal, UnitDoubleVR vr) {
		this(unit, nonModal, OPT_ALL, vr);
	}
	public VerboseDistributedValEditor(int unit, boolean nonModal, EnumSet<Type> typesAllowed) {
		this(unit, nonModal, typesAllowed, UnitDoubleVR.above(0, SIUS.unit(unit), true));
	}
	public VerboseDistributedValEditor(int unit, boolean nonModal, EnumSet<Type> typesAllowed, UnitDoubleVR vr) {
		this(unit, nonModal, getTypeTest(typesAllowed), vr);
	}
	public VerboseDistributedValEditor(int unit, boolean nonModal, Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> typeTest, UnitDoubleVR vr) {
		super(IDistributedVal.class, getEntries(unit, typeTest, nonModal, vr), false);
	}
	/**
	 * ORs the typeTest predicates of the allowed types, so with {CONSTANT, UNIFORM} the result
	 * accepts ConstantCurve.class and UniformCurve.class and rejects LogNormCurve.class.
	 */
	public static Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> getTypeTest(EnumSet<Type> typesAllowed){
		return Predicates.or(theUtil.toArray(typesAllowed.stream().map(type -> type.typeTest).collect(Collectors.toList()), Predicate.class));
	}
	public static Collection<Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>> getEntries(int unit, Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> typeTest, boolean nonModal, UnitDoubleVR vr){
		List<Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>> ents = new ArrayList<>();
		// Created before any test, even if the constant entry ends up excluded.
		ConstantEditor constantEd = new ConstantEditor(unit, vr);
		
		// The disabled and automatic entries have editors without inputs, always report a value,
		// and build a fresh curve in the unit without reading the given value.
		if (typeTest.test(DisabledCurve.class)) ents.add(new Entry<>(Intl.intl("<disabled>"), "",
				new DisabledCurveEditor(SIUS.unit(unit)), val -> val != null,
				() -> true, val -> new DisabledCurve(SIUS.unit(unit))));
		if (typeTest.test(AutoCurve.class)) ents.add(new Entry<>(Intl.intl("<automatic>"), Intl.intl("The value is determined automatically."),
				new AutoCurveEditor(SIUS.unit(unit)), val -> val != null,
				() -> true, val -> new AutoCurve(SIUS.unit(unit))));
		// ConstantCurve.class and the Entry are cast through raw types so they fit the predicate's
		// and the list's generic parameter types.
		if (typeTest.test((Class<? extends IDistributedVal<UnitDouble>>) (Class) ConstantCurve.class)) ents.add((Entry) new Entry<>(Intl.intl("Constant"), Intl.intl("Enter a constant value."),
				constantEd, val -> val != null,
				() -> true, val -> CurveUtil.toConstantCurve(val, unit)));
		
		// Every has-value supplier answers true unless the modal branch below replaces it.
		BooleanSupplier normHasValue = () -> true;
		BooleanSupplier unifHasValue = () -> true;
		BooleanSupplier lnormHasValue = () -> true;
		BooleanSupplier discHasValue = () -> true;
		AValEditor<StdNormCurve> normEd;
		AValEditor<UniformCurve> unifEd;
		AValEditor<LogNormCurve> lnormEd;
		IValEditor<? extends IUrn<UnitDouble>> discEd;
		if (nonModal) {
			normEd = new NormEditor(unit, vr);
			unifEd = new UniformEditor(unit, vr);
			lnormEd = new LogNormEditor(unit, vr);
			discEd = new DiscreteCurveEditor(unit);
		} else {
			// In modal mode each wrapper gets a supplier that builds a fresh inner editor, plus a
			// localized title; the discrete wrapper is raw because it is keyed on IUrn.class.
			DlgCurveEditor<StdNormCurve> normEdw = new DlgCurveEditor<>(StdNormCurve.class, () -> new NormEditor(unit, vr), Intl.intl("Normal Distribution"));
			DlgCurveEditor<UniformCurve> unifEdw = new DlgCurveEditor<>(UniformCurve.class, () -> new UniformEditor(unit, vr), Intl.intl("Uniform Distribution"));
			DlgCurveEditor<LogNormCurve> lnormEdw = new DlgCurveEditor<>(LogNormCurve.class, () -> new LogNormEditor(unit, vr), Intl.intl("Log Normal Distribution"));
			DlgCurveEditor discreteEdw = new DlgCurveEditor(IUrn.class, () -> new DiscreteCurveEditor(unit), Intl.intl("Discrete Distribution"));
			// For these entries the has-value answer is the boolean result of the wrapper's
			// editValue call.
			normHasValue = () -> normEdw.editValue();
			unifHasValue = () -> unifEdw.editValue();
			lnormHasValue = () -> lnormEdw.editValue();
			discHasValue = () -> discreteEdw.editValue();
			
			normEd = normEdw;
			unifEd = unifEdw;
			lnormEd = lnormEdw;
			discEd = discreteEdw;
		}
		
		// Uniform is added before normal, although NORM comes before UNIFORM in Type.
		if (typeTest.test(UniformCurve.class))
			ents.add(new Entry<>(Intl.intl("Uniform"), Intl.intl("Enter a uniform distribution."),
					unifEd, val -> val != null, unifHasValue, val -> CurveUtil.toUniformCurve(val, unit)));
		if (typeTest.test(StdNormCurve.class)) ents.add(new Entry<>(Intl.intl("Normal"), Intl.intl("Enter a normal distribution."),
				normEd, val -> val != null, normHasValue, val -> CurveUtil.toStdNormCurve(val, unit)));
		if (typeTest.test(LogNormCurve.class)) ents.add(new Entry<>(Intl.intl("Log-normal"), Intl.intl("Enter a log normal distribution."),
				lnormEd, val -> val != null, lnormHasValue, val -> CurveUtil.toLogNormCurve(val, unit)));
		// Tested with UnitDoubleUrn.class rather than a concrete curve class, so only DISCRETE's
		// assignability test accepts it.
		if (typeTest.test(UnitDoubleUrn.class)) ents.add(new Entry<>(Intl.intl("Discrete"), Intl.intl("Enter a discrete distribution."),
				discEd, val -> val != null, discHasValue, val -> CurveUtil.toDiscreteCurve(val, unit)));
		
		return ents;
	}
	
	/**
	 * Popup shown as a button, whose text comes from guiCurveUtil.format of the current value.
	 */
	static class DlgCurveEditor<T extends IDistributedVal<UnitDouble>> extends PopupValEditor<T> {
			private static final long serialVersionUID = 1104839981710285898L;
			public DlgCurveEditor(Class<T> clazz, Supplier<? extends IValEditor<T>> edFactory, String title) {
				super(Mode.BUTTON, clazz, title, edFactory, val -> guiCurveUtil.format(val));
			}
	}
}
