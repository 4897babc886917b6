/*
 * Common serializable type for the choices of when an occupant considers a trigger. Each choice
 * converts to a simulation IEventTime, and newEditor builds a single editor covering every choice.
 */
package merlin.data.egress.scripting.attractors;

import inferno.data2.ai.IEventTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import merlin.data.MerlinData;
import merlin.gui.value.MultiValEditor;

import thunderheadeng.gui.value.IValEditor;

public interface IAttractorTime extends Serializable {
	IEventTime toSim();

	public static IValEditor<IAttractorTime> newEditor(MerlinData data, boolean compact) {
		List<MultiValEditor.Entry<IAttractorTime, ? extends IAttractorTime>> entries = new ArrayList<>();
		for (IAttractorTime$Type type : IAttractorTime$Type.values())
			entries.add(new MultiValEditor.Entry<>(type.name, type.desc, type.newEditor.apply(data, compact),
					v -> (v != null), () -> true, v -> type.type.isInstance(v) ? v : type.getDefaultValue.apply(data)));
		// The compact flag is inverted for the final argument, so compact editors pass false
		// there.
		return new MultiValEditor<IAttractorTime>(IAttractorTime.class, entries, !compact);
	}
}
