/*
 * Connects AdvancedTool to Merlin settings and data. Undo and redo keys come from the
 * user-customizable shortcut map, and each counts only when the tool's mouse history can act on
 * it. The working Z comes from the active floor, and length and angle units come from Geometry and
 * UnitSystem, so tool coordinates match stored geometry.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import merlin.actions.MerlinActionMap;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg$ICustomKeyUIHelper;
import thunderheadeng.scene3d.tools.AdvancedTool;
import thunderheadeng.scene3d.tools.AdvancedTool.IAppHook;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.IUnitSrc;

public class MerlinToolHooks implements AdvancedTool.IAppHook
{
	private final MerlinData d_data;
	
	public MerlinToolHooks(MerlinData data)
	{
		d_data = data;
	}
	
	@Override
	public void init(AdvancedTool tool)
	{
	}
	
	@Override
	public boolean isToolUndoEvent(AdvancedTool tool, KeyEvent e, MouseHistory history)
	{
		// The helper is rebuilt on every key event, so the current custom binding is used.
		CustomKeyAcceleratorDlg$ICustomKeyUIHelper helper = new MerlinActionMap.MerlinCustomUIHelper();
		KeyStroke undo = helper.getKeyStrokeForID(MerlinActionMap.Shortcut.UNDO.key);
		KeyStroke current = KeyStroke.getKeyStrokeForEvent(e);
		// With no stroke bound to undo, this never matches; a match also needs history that can
		// undo.
		return undo != null && undo.equals(current) && history.isUndoAvailable();
	}
	
	@Override
	public boolean isToolRedoEvent(AdvancedTool tool, KeyEvent e, MouseHistory history)
	{
		CustomKeyAcceleratorDlg$ICustomKeyUIHelper helper = new MerlinActionMap.MerlinCustomUIHelper();
		KeyStroke redo = helper.getKeyStrokeForID(MerlinActionMap.Shortcut.REDO.key);
		KeyStroke current = KeyStroke.getKeyStrokeForEvent(e);
		// Same rule as undo: a bound stroke, an exact match and history that can redo.
		return redo != null && redo.equals(current) && history.isRedoAvailable();
	}
	
	@Override
	public double getWorkingZLocation(AdvancedTool tool)
	{
		// The active floor's working Z is converted to the native length unit, so tools get a
		// plain double in geometry units.
		return d_data.activeFloor().getWorkingZ().get(getNativeLengthUnit());
	}
	
	@Override
	public Unit getNativeLengthUnit()
	{
		return Geometry.LENGTH_UNIT;
	}
	
	@Override
	public IUnitSrc getLengthUnitSrc()
	{
		return UnitSystem.getType(0, true);
	}
	
	@Override
	public Unit getNativeAngleUnit()
	{
		return Geometry.ANGLE_UNIT;
	}
}
