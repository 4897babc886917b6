/*
 * Edits a Time through its wait-until source in a panel labeled Time. One lambda wraps a source
 * into a new Time, and the other reads the value field back.
 */
package merlin.data.egress.scripting.attractors;

import static merlin.Intl.intl;

import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;

import thunderheadeng.gui.value.MappedValEditor;

public class IAttractorTime$TimeEditor extends MappedValEditor<IAttractorTime$Time, IWaitUntilSrc>{
	public IAttractorTime$TimeEditor() {
		super(IAttractorTime$Time.class, new WaitUntilSrcPnl(intl("Time")), v -> new IAttractorTime$Time(v), v -> v.value);
	}
}
