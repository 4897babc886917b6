/*
 * Shows one row per direction that the navigate-mesh steering recorded for a selected occupant,
 * with a column per Behavior plus a total, and highlights the best direction. The caller passes
 * two functions that choose which per-direction values and which total are shown, and a message
 * that prefixes the label. update reads the NAVMESH_DIR debug object, blanks the fixed-size table,
 * fills rows with addRow and, when enabled, lists the high cost occupants. Choosing a name in that
 * list selects the matching agent, renders the view and refreshes the window's tables.
 */
package inferno.vis;

import inferno.data2.Behavior;
import inferno.data2.DirData;
import inferno.data2.IProps;
import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

public class NavigateMeshTable extends AbstractTable {
	JList<String> d_highCostOccsList;
	KB d_kb;
	GLWindow d_glWindow;
	private String d_selectedAgentName;
	private JPanel d_panel = new JPanel(new BorderLayout());
	private JLabel d_label;
	/**
	 * Maps a direction's data to the values in the behavior columns, read by index in addRow.
	 */
	private Function<DirData, double[]> d_getDirData;
	/**
	 * Maps a direction's data to the value in the total column.
	 */
	private Function<DirData, Double> d_getTotal;
	private boolean d_showHighCostOccs;
	private String d_msg;

	public NavigateMeshTable(KB kb, GLWindow glWindow, 
			Function<DirData, double[]> getDirData, Function<DirData, Double> getTotal,
			String msg, boolean showHighCostOccs) {
		d_kb = kb;
		d_glWindow = glWindow;
		d_getDirData = getDirData;
		d_getTotal = getTotal;
		d_msg = msg;
		d_showHighCostOccs = showHighCostOccs;
		d_label = new JLabel(d_msg + ", showing results for: ");
		d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
		d_panel.add(d_label, BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(d_table);
		// Only the height is fixed, at 330 pixels; the width keeps the scroll pane's preferred
		// width.
		scrollPane.setPreferredSize(new Dimension(scrollPane.getPreferredSize().width, 330));
		d_panel.add(scrollPane, BorderLayout.CENTER);
		// The list exists only when enabled; update and showHighCostOccs check d_showHighCostOccs
		// before touching it, and getHighCostOccsList returns null otherwise.
		if (d_showHighCostOccs) {
			d_highCostOccsList = new JList<>();
			d_highCostOccsList.setPreferredSize(new Dimension(100, 100));
			d_highCostOccsList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			d_highCostOccsList.setName("High cost occupants");
			d_highCostOccsList.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					String name = (String) d_highCostOccsList.getSelectedValue();
					if (name != null) {
						// Every active agent is visited: each one whose occupant name matches is
						// selected and triggers a render and table update, all others are
						// deselected.
						for (OccAgent agent : d_kb.getActiveAgents()) {
							if (agent.getOcc().name.equals(name)) {
								agent.setSelected(true);
								d_glWindow.getD_glView().render();
								d_glWindow.updateTables(agent);
							}
							else {
								agent.setSelected(false);
							}
						}
					}
				}
			});
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder("High cost occupants"),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			panel.add(d_highCostOccsList, BorderLayout.WEST);
			d_panel.add(panel, BorderLayout.SOUTH);
		}

	}

	@Override
	public void initModel(String nodeName) throws SecurityException, ClassNotFoundException {
		List<String> columnNames = new ArrayList<>();
		columnNames.add("dir");
		for (Behavior behavior : Behavior.values()) {
			columnNames.add(behavior.desc);
		}
		columnNames.add("total");
		d_columnNames = (String[]) theUtil.toArray(columnNames, String.class);
		// Columns are the direction, one per Behavior value, then the total; the row count is
		// fixed at fifteen, and update blanks and refills these rows rather than resizing.
		d_values = new Object[15][d_columnNames.length];
	}

	@Override
	public void update(List<Object> objs) {
		if (objs != null) {
			// Blanking happens before the debug lookup, so an occupant without NAVMESH_DIR gets an
			// empty table while the label and highlight keep their previous values.
			clearTable();
			IProps props = d_kb.getProps();
			Occupant occ = (Occupant) objs.get(0);
			int i = 0;
			Serializable serializedDirData = props.getDbgObj(occ, "NAVMESH_DIR");
			if (serializedDirData != null) {
				NavigateMeshData dirData = (NavigateMeshData) serializedDirData;
				for (DirData dd : dirData.getData()) {
					// Rows are written from row 0 in the order getData returns them, so
					// getBestDirIndex points into the same rows.
					addRow(dd, i++);
				}
				d_selectedAgentName = occ.name;
				updateLabel();
				d_table.putClientProperty("HIGHLIGHTED_ROW", dirData.getBestDirIndex());
				d_table.repaint();
				showHighCostOccs(dirData.getHighCostOccs());
			}
		}
		else {
			clearTable();
			d_selectedAgentName = "";
			updateLabel();
			if (d_showHighCostOccs) {d_highCostOccsList.clearSelection(); }
			d_table.putClientProperty("HIGHLIGHTED_ROW", -1);
			d_table.repaint();
		}
		
	}
	
	private void clearTable() {
		// Writes an empty string into every cell; the row count stays the same.
		for (int rowIndex = 0; rowIndex < d_table.getRowCount(); rowIndex++) {
			for (int colIndex = 0; colIndex < d_table.getColumnCount(); colIndex++) {
				d_table.setValueAt("", rowIndex, colIndex);
			}
		}
	}

	private void updateLabel() {
		d_label.setText(d_msg + ": showing results for: " + d_selectedAgentName);
	}
	
	private void addRow(DirData dd, int row) {
		int colIndex = 0;
		try {
			// format may throw ParseException; it is printed and the row goes on with the cost
			// columns.
			d_table.setValueAt(format(dd.dir), row, colIndex++);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// With n costs the behavior values fill columns 1 to n and the total lands in column n+1,
		// under the total heading when n equals the number of Behavior values.
		for (int i = 0; i < dd.costs.length; i++) {
			d_table.setValueAt(Global.format(d_getDirData.apply(dd)[i]), row, colIndex++);
		}
		d_table.setValueAt(Global.format(d_getTotal.apply(dd)), row, colIndex++);
	}

	private void showHighCostOccs(Collection<OccAgent> highCostOccs) {
		if (!d_showHighCostOccs) { return; }
		DefaultListModel<String> model = new DefaultListModel<>();
		// A fresh model replaces the old one, so no names from a previous occupant remain.
		highCostOccs.forEach(agent -> model.addElement(agent.getOcc().name));
		d_highCostOccsList.setModel(model);
	}

	public JList<?> getHighCostOccsList() {
		return d_highCostOccsList;
	}

	public Component getPanel() {
		return d_panel;
	}
}
