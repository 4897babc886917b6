/*
 * Builds a panel with a combo box of names above a scrolled properties table; picking a name looks
 * up its value in the map and passes it to the table's update. The table is filled once at
 * construction for the initially selected name and again on each selection, and getSelection
 * returns the same map lookup.
 */
package inferno.vis;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Map;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SelectionTablePanel {
	private JPanel panel;
	JComboBox<String> comboBox;
	private Map<String, ?> map;
	
	public SelectionTablePanel(AbstractPropertiesTable propertiesTable, String[] names, Map<String, ?> map) {
		this.map = map;
		// Sorts the caller's array in place; the combo entries and the tooltip list both use this
		// sorted order, so a combo index maps to the matching tooltip.
		Arrays.sort(names);
		comboBox = new JComboBox<>(names);
		// The prototype string, not the longest name, sets the combo's width.
		comboBox.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		propertiesTable.update(map.get(comboBox.getSelectedItem()));
		comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				propertiesTable.update(map.get(comboBox.getSelectedItem()));
			}
		});
		comboBox.setMaximumRowCount(30);
		ComboboxToolTipRenderer renderer = new ComboboxToolTipRenderer();
		comboBox.setRenderer(renderer);
		renderer.setTooltips(Arrays.asList(names));
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Select a node"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		p.add(comboBox, BorderLayout.CENTER);
		
		
		panel = new JPanel(new BorderLayout());
		panel.add(p, BorderLayout.NORTH);
		panel.add(new JScrollPane(propertiesTable.getTable()), BorderLayout.CENTER);
	}

	public JPanel getPanel() {
		return panel;
	}

	public Object getSelection() {
		return map.get(comboBox.getSelectedItem());
	}

	public class ComboboxToolTipRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -8165839533302420048L;
		List<String> tooltips;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			JComponent comp = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// Index -1 is the closed combo's display cell, which gets no tooltip; the tooltip is
			// set on the list itself, taken from the row being rendered.
			if (-1 < index && null != value && null != tooltips) {
				list.setToolTipText(tooltips.get(index));
			}
			return comp;
		}

		public void setTooltips(List<String> tooltips) {
			this.tooltips = tooltips;
		}

	}

}
