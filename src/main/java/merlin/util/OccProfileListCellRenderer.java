/*
 * Shows each OccProfile in a Swing list as its name property, leaving the cell's look and
 * selection colours to the default label renderer.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.egress.agents.OccProfile;

public class OccProfileListCellRenderer extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
	{
		final OccProfile p = (OccProfile)value;
		// A null value shows as an empty cell instead of failing on the property lookup.
		return super.getListCellRendererComponent(list, p != null ? (String)p.getProperty(OccProfile.PROP_NAME) : "", index, isSelected, cellHasFocus);
	}
	
	private static final long serialVersionUID = 525194905782313910L;
}
