/*
 * Shows, for one selected occupant, the candidate local targets that the locally-quickest steering
 * stored as debug objects, one row per target with distances and time estimates to the local and
 * global targets. update reads four debug objects from the KB's props. Only when target info,
 * evaluations and the best target are all present does addRows rebuild d_values and fill each row
 * through addRow, which also highlights the best target's row. d_rowIndex is the cursor that
 * update and addRow share: it is reset to 0 when target info is found and advanced after each row.
 * A null update clears the table and the label.
 */
package inferno.vis;

import inferno.data2.IProps;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.locallyquickest.ILocalTarget;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.LocallyQuickest$AdditionalTimeEstType;
import inferno.sim.steering.locallyquickest.LocallyQuickest$TargetCostComparer;
import inferno.sim.steering.locallyquickest.LocallyQuickest$TargetEval;
import inferno.sim.steering.locallyquickest.LocallyQuickest$TargetInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import thunderheadeng.util.Global;

public class LocallyQuickestTable extends AbstractTable {
	// -------- Data members
	private KB d_kb;
	private String d_selectedAgentName;
	private JPanel d_panel = new JPanel(new BorderLayout());
	private JLabel d_label = new JLabel("Showing results for: ");
	/**
	 * Next row addRow writes to; once the target-info map is found it is reset to 0, then it grows
	 * by one per row, ending at the number of targets.
	 */
	private int d_rowIndex;
	
	// -------- Constructor
	public LocallyQuickestTable(KB kb) {
		d_kb = kb;
		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		d_panel.add(d_label, BorderLayout.NORTH);
		// d_table, d_columnNames and d_values are inherited from AbstractTable; the table sits in
		// a scroll pane under the bold label.
		d_panel.add(new JScrollPane(d_table), BorderLayout.CENTER);
	}
	

	@Override
	public void initModel(String nodeName) throws SecurityException, ClassNotFoundException {
		d_columnNames = new String[] {"local target", "global target", 
				"local dist", "global dist", "total dist", 
				"local time", "global time", "total time"};  
		  // A single empty row until an occupant with data is shown; the eight column names fix
		  // the width of every d_values row.
		  d_values = new Object[1][d_columnNames.length];
	}


	@Override
	public void update(List<Object> objs) {
		if (objs == null) {
			// no occupant given, so the table is cleared
			d_values = new Object[1][d_columnNames.length];
			// An empty name leaves the label as the bare prefix.
			d_selectedAgentName = "";
			updateLabel();
			d_table.repaint();
			return;
		}
		
		IProps props = d_kb.getProps();
		Occupant occ = (Occupant) objs.get(0);
		// Each debug object is looked up by key on the occupant and may be null; each is cast to
		// its expected type only when present.
		Serializable serializedTargetInfo = props.getDbgObj(occ, "LOCQUICKEST_TARGETINFO");
		List<LocallyQuickest$TargetCostComparer> targetCosts = null;
		Map<ILocalTarget, LocallyQuickest$TargetInfo> targetInfo = null;
		Map<ILocalTarget, LocallyQuickest$TargetEval> targetEvals = null;
		ILocalTarget best = null;
		
		Serializable serializedTargetCosts = props.getDbgObj(occ, "LOCQUICKEST_TARGETCOSTS");
		// Target costs are optional: when missing, findTcc returns null and addRow falls back to
		// the evaluation's path length estimate with NA times.
		if (serializedTargetCosts != null) { targetCosts = (List<LocallyQuickest$TargetCostComparer>)serializedTargetCosts; }
		
		if (serializedTargetInfo != null) { targetInfo = (Map<ILocalTarget, LocallyQuickest$TargetInfo>) serializedTargetInfo; d_rowIndex = 0; }
		
		Serializable serializedTargetEvals = props.getDbgObj(occ, "LOCQUICKEST_TARGETEVALS");
		if (serializedTargetEvals != null) { targetEvals = (Map<ILocalTarget, LocallyQuickest$TargetEval>) serializedTargetEvals; }
		
		Serializable serialzedBest = props.getDbgObj(occ, "LOCQUICKEST_BEST");
		if (serialzedBest != null) { best = (ILocalTarget) serialzedBest; }
		
		// Rows are rebuilt only when info, evaluations and best are all present; otherwise
		// d_values and the label keep the previous occupant's content and only a repaint happens.
		if (targetInfo != null && best != null && targetEvals != null) {
			addRows(occ, targetInfo, targetCosts, best, targetEvals);
			
			d_selectedAgentName = occ.name;
			updateLabel();
		}
		d_table.repaint();
	}


	private void addRows(Occupant occ, Map<ILocalTarget, LocallyQuickest$TargetInfo> targetInfo, List<LocallyQuickest$TargetCostComparer> targetCosts, 
			ILocalTarget best, Map<ILocalTarget, LocallyQuickest$TargetEval> targetEvals) {
		// The highlight is cleared first so it stays off when no row's local target equals the
		// best one; addRow sets it on a match.
		d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
		// One row per entry in the target info map, filled in the map's iteration order.
		d_values = new Object[targetInfo.size()][d_columnNames.length];
		for (Entry<ILocalTarget, LocallyQuickest$TargetInfo> entry : targetInfo.entrySet()) {
			LocallyQuickest$TargetCostComparer tcc = null;
			tcc = findTcc(entry.getKey(), targetCosts);
			addRow(occ, entry.getKey(), entry.getValue(), tcc, best, targetEvals.get(entry.getKey()));
		}
	}


	/**
	 * Linear search for the cost entry whose target equals t; returns null for a null list or when
	 * no entry matches.
	 */
	private LocallyQuickest$TargetCostComparer findTcc(ILocalTarget t, List<LocallyQuickest$TargetCostComparer> tccs) {
		if (tccs == null) { return null; }
		for (LocallyQuickest$TargetCostComparer tcc : tccs) {
			if (tcc.target.equals(t)) { return tcc; }
		}
		return null;
	}


	private void addRow(Occupant occ, ILocalTarget local, LocallyQuickest$TargetInfo global, LocallyQuickest$TargetCostComparer tcc, ILocalTarget best, LocallyQuickest$TargetEval eval) {
		// Marks the current d_rowIndex as highlighted when this row's local target is the chosen
		// best.
		if (local.equals(best)) {
			d_table.putClientProperty("HIGHLIGHTED_ROW", d_rowIndex);
		}
		int col = 0;
		d_table.setValueAt(local, d_rowIndex, col++);
		d_table.setValueAt(global.target, d_rowIndex, col++);
		
		OccAgent occAgent = d_kb.getAgent(occ);
		if (tcc != null) {
			double tailDist = tcc.targetEval.getTailDist();
			double tailTime = tcc.targetEval.getTailTime(d_kb, occAgent);
			// Time estimates are taken twice, with no additional time (NONE) and with
			// TRANSPORT_DOOR; v1 and v2 of each estimate feed the q and t parts of the local time
			// cell.
			double ltTotal = tcc.localTimeEst.getTotalTimeEst(LocallyQuickest$AdditionalTimeEstType.NONE);
			double lt_q = tcc.localTimeEst.getLocalTimeEstimate(LocallyQuickest$AdditionalTimeEstType.NONE).v1;
			double lt_t = tcc.localTimeEst.getLocalTimeEstimate(LocallyQuickest$AdditionalTimeEstType.NONE).v2;
	
			double elevTotal = tcc.localTimeEst.getTotalTimeEst(LocallyQuickest$AdditionalTimeEstType.TRANSPORT_DOOR);
			double elev_q = tcc.localTimeEst.getLocalTimeEstimate(LocallyQuickest$AdditionalTimeEstType.TRANSPORT_DOOR).v1;
			double elev_t = tcc.localTimeEst.getLocalTimeEstimate(LocallyQuickest$AdditionalTimeEstType.TRANSPORT_DOOR).v2;
			
			d_table.setValueAt(Global.format(tcc.localDist), d_rowIndex, col++);
			d_table.setValueAt(Global.format(tailDist), d_rowIndex, col++);
			d_table.setValueAt(Global.format(tcc.localDist + tailDist), d_rowIndex, col++);
			// The elev part appears only when TRANSPORT_DOOR changes the total: with a NONE total
			// of 10 and a TRANSPORT_DOOR total of 14 the cell lists both, each with its q and t
			// parts; with equal totals only the first part is written.
			if (ltTotal != elevTotal) {
			d_table.setValueAt(Global.format(ltTotal) + " (q: " + Global.format(lt_q) + ", t: " + Global.format(lt_t) + 
					") [elev: " + Global.format(elevTotal) + " (q: " + Global.format(elev_q) + ", t: " + Global.format(elev_t) + ")]", d_rowIndex, col++);
			}
			else {
				d_table.setValueAt(Global.format(ltTotal) + " (q: " + Global.format(lt_q) + ", t: " + Global.format(lt_t) + 
						")", d_rowIndex, col++);
			}
			// Global time is the tail time past the local target; total time adds it to the
			// NONE-based local total, not the TRANSPORT_DOOR one.
			d_table.setValueAt(Global.format(tailTime), d_rowIndex, col++);
			d_table.setValueAt(Global.format(ltTotal + tailTime), d_rowIndex, col++);
		}
		else {
			// Without a cost entry the row comes from the evaluation: pathLenEst takes the place
			// of the local distance and is written unformatted, and local and total times show NA.
			double tailDist = eval.getTailDist();
			double tailTime = eval.getTailTime(d_kb, occAgent);
			d_table.setValueAt(eval.pathLenEst, d_rowIndex, col++);
			d_table.setValueAt(Global.format(tailDist), d_rowIndex, col++);
			d_table.setValueAt(eval.pathLenEst + tailDist, d_rowIndex, col++);
			d_table.setValueAt("NA", d_rowIndex, col++);
			d_table.setValueAt(Global.format(tailTime), d_rowIndex, col++);
			d_table.setValueAt("NA", d_rowIndex, col++);
		}
		
		// Listeners are told after each row so the view picks up the new cells; d_rowIndex then
		// moves on to the next row.
		d_tableModel.fireTableDataChanged();
		d_rowIndex++;
	}


	private void updateLabel() {
		d_label.setText("Showing results for: " + d_selectedAgentName);
	}

	public Component getPanel() {
		return d_panel;
	}
}
