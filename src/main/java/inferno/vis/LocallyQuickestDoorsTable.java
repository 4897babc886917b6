/*
 * Shows a square matrix for the selected occupant, comparing the target costs stored as debug
 * objects under the LOCQUICKEST keys. update fetches the cost list and best target from the KB's
 * props. updateDoorsTable then rebuilds the grid: row 0 and column 0 hold target names, and each
 * other cell holds one target's comparison against another. A null selection shrinks the table
 * back to a single empty cell.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest$TargetCostComparer;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocallyQuickestDoorsTable extends AbstractTable {

	public LocallyQuickestDoorsTable(final KB kb) {
		super(kb);
	}

	@Override
	public void initModel(String filter) throws SecurityException,
			ClassNotFoundException {
		d_values = new Object[1][1];
		d_columnNames = new String[]{"0"};
	}

	@Override
	public void update(List<Object> selectedObjects) {
		if(selectedObjects != null) {
			IProps props = d_kb.getProps();
			OccAgent oa = (OccAgent)selectedObjects.get(0);
			Occupant o = oa.getOcc();

			List<LocallyQuickest$TargetCostComparer> tcs = null;
			ILocalTarget bestTarget = null;

			Serializable dbgObj;

			// Either debug object may be absent; without the cost list the table is left as it
			// was.
			dbgObj = props.getDbgObj(o, "LOCQUICKEST_TARGETCOSTS");
			if(dbgObj != null)
				tcs = (List)dbgObj;

			dbgObj = props.getDbgObj(o, "LOCQUICKEST_BEST");
			if(dbgObj != null)
				bestTarget = (ILocalTarget)dbgObj;

			d_selectedAgentName = o.name;

			if (tcs!=null) {
				updateDoorsTable(tcs, bestTarget, oa);
				d_table.repaint();
			}
		} else {
			d_values = new Object[1][1];
			d_columnNames = new String[]{"0"};

			// setColumnCount fires a structure change, so the JTable drops the columns added for
			// the previous agent.
			d_tableModel.setColumnCount(1);
			d_selectedAgentName = "";
			d_table.repaint();
		}
	}

	private String d_selectedAgentName;

	private void updateDoorsTable(List<LocallyQuickest$TargetCostComparer> tcs, ILocalTarget bestTarget, OccAgent oa) {
		// A finished agent leaves the table unchanged.
		if(oa.isDone()) return;

		// Sort TCs to use consistent index
		Collections.sort(tcs, new Comparator<LocallyQuickest$TargetCostComparer>() {
			@Override
			public int compare(LocallyQuickest$TargetCostComparer o1, LocallyQuickest$TargetCostComparer o2) {
				return o1.target.toString().compareTo(o2.target.toString());
			}
		});

		// Resets to a single column on each call; the loop then appends columns through addColumn
		// as it needs them, growing the grid to tcs.size()+1 columns.
		d_values = new Object[tcs.size()+1][1];
		for (int l=0; l<tcs.size(); l++) {
			d_table.setValueAt(tcs.get(l).target.toString(), l+1, 0);

			for (int m=0; m<tcs.size(); m++) {
				// With two targets: at m=0 the count 1 is ≤ 1, so column 1 is added; at m=1 the
				// count 2 is ≤ 2, so column 2 is added, giving a 3×3 grid.
				if(d_tableModel.getColumnCount() <= m+1) d_tableModel.addColumn(m, new Object[tcs.size()]);
				if(l == 0) d_tableModel.setValueAt(tcs.get(m).target.toString(), l, m+1);


				// The diagonal stays empty; cell (l+1, m+1) holds the comparer's result for target
				// l against target m, given the KB, agent and best target.
				if(l != m) {
					int comparison = tcs.get(l).compareTo(d_kb, oa, bestTarget, tcs.get(m));
					d_tableModel.setValueAt(comparison, l+1, m+1);
				}

				d_tableModel.fireTableDataChanged();
			}
		}
	}
}
