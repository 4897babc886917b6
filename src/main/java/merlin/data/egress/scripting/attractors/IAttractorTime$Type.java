/*
 * Lists the three decision-time choices. Each choice pairs its concrete class with a display name,
 * a description, an editor factory taking the data and a compact flag, and a default-value
 * factory. IAttractorTime.newEditor walks these constants in declaration order to build one entry
 * per choice, so reordering them reorders the entries.
 */
package merlin.data.egress.scripting.attractors;

import static merlin.Intl.intl;
import static org.jscience.physics.units.SI.SECOND;

import java.util.function.BiFunction;
import java.util.function.Function;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IWaitUntilSrc;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

public enum IAttractorTime$Type {
	/**
	 * Both factories ignore their arguments. The editor is a fresh AutoEditor, and the default is
	 * the shared singleton.
	 */
	AUTO(IAttractorTime$Auto.class, intl("Automatic"),
			"<html>"+intl("The <b>Decision Time</b> is chosen based on the occupant's current movement state:"
					+"<br><b>Idling:</b> The occupant considers the trigger at a random time in the future"
					+"<br>before their current idle period is over. <br><b>Seeking:</b> The occupant considers the trigger immediately."),
                    (d, s) -> new IAttractorTime$AutoEditor(),
                    d -> IAttractorTime$Auto.INSTANCE),
	/**
	 * The Boolean argument is passed through as the editor's slim flag. The default value is a
	 * constant delay of zero seconds.
	 */
	DELAY(IAttractorTime$Delay.class, intl("Delay"), intl("The occupant considers the trigger after a delay."),
            (d, s) -> new IAttractorTime$DelayEditor(s),
			d -> new IAttractorTime$Delay(new ConstantCurve<UnitDouble>(new UnitDouble(0, SECOND)))),
	/**
	 * The default is a simple wait-until source built from a constant of zero seconds. The
	 * MerlinData argument is not used.
	 */
	TIME(IAttractorTime$Time.class, intl("Specific Time"), intl("The occupant considers the trigger at a specific time."),
            (d, s) -> new IAttractorTime$TimeEditor(),
			d -> new IAttractorTime$Time(new IWaitUntilSrc.SimpleWaitUntilSrc(
					new ConstantCurve<UnitDouble>(new UnitDouble(0, SECOND)))));

	public final Class<? extends IAttractorTime> type;
	public final String name;
	public final String desc;
	public final BiFunction<MerlinData, Boolean, ? extends IValEditor<? extends IAttractorTime>> newEditor;
	public final Function<MerlinData, ? extends IAttractorTime> getDefaultValue;

	/**
	 * The type parameter T ties each editor factory's output to the class passed in. The public
	 * field then widens it to a wildcard.
	 */
	private <T extends IAttractorTime> IAttractorTime$Type(Class<T> type, String name, String desc, BiFunction<MerlinData, Boolean, IValEditor<T>> newEditor,
			Function<MerlinData, ? extends IAttractorTime> getDefaultValue) {
		this.type = type;
		this.name = name;
		this.desc = desc;
		this.newEditor = newEditor;
		this.getDefaultValue = getDefaultValue;
	}
}
