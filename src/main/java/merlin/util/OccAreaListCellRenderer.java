/*
 * Two Swing list-cell renderers for IOccArea entries: RendNoPreview shows only the name, and
 * RendWithPreview shows the text built by getOccAreaString, using the app's current unit system.
 */
package merlin.util;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.egress.agents.IOccArea;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class OccAreaListCellRenderer extends DefaultListCellRenderer{
	private static final long serialVersionUID = 220531311598462835L;
	
	/**
	 * Returns an empty string for null; otherwise returns the name, plus " - value unit" formatted
	 * as "0.0#", so 3 becomes "3.0" and 12.5 stays "12.5".
	 */
	static public String getOccAreaString(IOccArea v, UnitSystem us){
		String str = ""; //$NON-NLS-1$
		if( v!=null ){
			@SuppressWarnings("unused")
			String name = v.getName();
			
			//get its area
			Unit unit = us.getUnit(4);
			// The area's number, taken in unit type 4, is labelled with the occupant-density unit
			// as it stands, with no conversion between them.
			double area = v.getArea().getValue(unit);
			UnitDouble dresult = new UnitDouble(area,us.getOccDensity());
			
			NumberFormat nf = new DecimalFormat("0.0#");  //$NON-NLS-1$
			
			str = v.getName();
			// An infinite area leaves the name alone, with no figure.
			if(!Double.isInfinite(area))
				str += " - " + nf.format(dresult.getValueNoUnit())+ ' ' +dresult.getUnit().toString(); //$NON-NLS-1$
		}
		return str; 
	}

	public static class RendNoPreview extends DefaultListCellRenderer{
		private static final long serialVersionUID = -7176094042484272588L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value,
								       int index, boolean isSelected, boolean cellHasFocus){
			// The cast means any value that is not an IOccArea throws here.
			return super.getListCellRendererComponent(list,((IOccArea)value).getName(),index,isSelected,cellHasFocus);
		}
	}

	public static class RendWithPreview extends DefaultListCellRenderer{
		private static final long serialVersionUID = -7467599855662457162L;

		private MerlinApp d_app;

		public RendWithPreview(MerlinApp app){
			d_app = app;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value,
								       int index, boolean isSelected, boolean cellHasFocus){
			// The unit system is read from the app on each render, so a unit change shows at the
			// next repaint.
			return super.getListCellRendererComponent(list,OccAreaListCellRenderer.getOccAreaString((IOccArea)value,d_app.getUnitSystem()),index,isSelected,cellHasFocus);
		}

	}
}
