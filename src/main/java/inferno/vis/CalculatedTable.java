/*
 * Shows one row per Value constant, with its label in the first column and, for the first selected
 * agent, the text computed by that constant's function in the second. A new row comes from adding
 * a constant with a label and a function of the KB and agent.
 */
package inferno.vis;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import thunderheadeng.util.theUtil;

public class CalculatedTable extends AbstractTable {

	public CalculatedTable(final KB kb) {
		super(kb);
	}

	@Override
	public void initModel(String filter) throws SecurityException,
			ClassNotFoundException {
		d_values = new Object[1][1];
		d_columnNames = new String[]{"Property","Value"};

		// Rows follow the enum's declaration order, which update relies on to match row r with
		// constant r.
		d_values = new Object[Value.values().length][2];
		for(int r = 0; r < Value.values().length; ++r) {
			Value v = Value.values()[r];
			d_values[r][0] = v.name;
		}
	}

	@Override
	public void update(List<Object> selectedObjects) {
		// No selection blanks the value column; otherwise only the first selected object is used,
		// and it must be an OccAgent.
		if(selectedObjects == null || selectedObjects.isEmpty()) {
			for(int r = 0; r < Value.values().length; ++r) {
				d_tableModel.setValueAt("", r, 1);
			}
			
		} else {
			final OccAgent o = (OccAgent)selectedObjects.get(0);
			
			for(int r = 0; r < Value.values().length; ++r) {
				Value v = Value.values()[r];
				d_tableModel.setValueAt(v.calc.apply(d_kb, o), r, 1);
			}
		}

		d_tableModel.fireTableDataChanged();
		d_table.repaint();
	}
	
	static enum Value {
		TAGS("Tags", CalculatedTable::calcTags);
		
		public final String name;
		public final BiFunction<KB, OccAgent, String> calc;
		
		private Value(String name, BiFunction<KB, OccAgent, String> calc) {
			this.name = name;
			this.calc = calc;
		}
	}
	
	/**
	 * Lists the names of the tags set on the agent, earliest tLastTagged first, e.g. tags A at 5
	 * and B at 2 give "B, A"; with no tags the result is an empty string.
	 */
	static String calcTags(KB kb, OccAgent agent) {
		List<Tag> tags = new ArrayList<Tag>();
		for(Tag tag : kb.getTags()) {
			if(tag.isTagged(agent))
				tags.add(tag);
		}
		
		tags.sort((t1,t2) -> Double.compare(t1.getInfo(agent).tLastTagged, t2.getInfo(agent).tLastTagged));

		return String.join(", ", theUtil.map(tags, t->t.name));
	}
}
