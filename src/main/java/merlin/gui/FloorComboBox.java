/*
 * Combo box of floors plus the model's special entries. Its model is registered as an observer of
 * the project's events so the list stays current. The renderer returns the separator object
 * itself, draws string items plainly and decorates floor items. The editor forwards any Floor set
 * into it to the model as the selection.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.gui.guiComboBox;

public class FloorComboBox extends guiComboBox<Object>
{
	private static final long serialVersionUID = 4406705108312643361L;
	final MerlinData d_data;

	public FloorComboBox(final MerlinData data)
	{
		d_data = data;
		setModel(new FloorComboModel(data));
		data.getEvents().addObserver((FloorComboModel)getModel());
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 4247433228252040828L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				if(value == FloorComboModel.SEPARATOR)
				{
					// The separator object is itself the component, so it is drawn as a horizontal
					// rule and not as text.
					return (JSeparator)value;
				}
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(!(value instanceof String))
					guiUtil.decorateComboRenderer(data, FloorComboBox.this, list, value, this, isSelected, cellHasFocus, true);
				return c;
			}
		});
		// A zero minimum width lets layouts shrink the box while keeping its natural height.
		setMinimumSize(new Dimension(0, getMinimumSize().height));
		setEditor(new BasicComboBoxEditor() {
			@Override
			public void setItem(Object anObject)
			{
				if(anObject instanceof Floor)
					getModel().setSelectedItem(anObject);
				super.setItem(anObject);
			}
		});
	}

}
