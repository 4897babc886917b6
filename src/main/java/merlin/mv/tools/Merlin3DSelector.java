package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point2d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinSelectionLogic;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.theUtil;

/**
 * Runs picks inside UIHook operations and passes the hits, along with the modifier flags taken
 * from the mouse event, to MerlinSelectionLogic.
 */
public class Merlin3DSelector implements ISelectionLogic
{
	final MerlinSelectionLogic d_selLogic = new MerlinSelectionLogic();

	public Merlin3DSelector(GeomPicker geomPicker)
	{
	}

	protected IIsectFilter getSelectionFilter(CursorTool t)
	{
		// Only IMerlinObj geometry whose type is not calculated can be selected.
		return new DefaultFilter(IMerlinObj.class,
				(GeomType gt) -> !gt.isCalculated);
	}

	public void selectSingle(CursorTool tool, MouseEvent e,
			Point2d selectionPoint, GeomPicker picker)
	{
		UIHook.run(e.getComponent(), 
				"Merlin3DSelector.selectSingle",
				new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData data)
			{
				// The pick runs inside the operation, so it uses the scene as it is when the
				// operation runs.
				Collection<IsectInfo> infos = ISelectionLogic.find(tool,
						picker, selectionPoint, getSelectionFilter(tool));
				d_selLogic.handleSelectionSingle(app, data,
						 e.getComponent(), e.getLocationOnScreen(),
						 shouldAddToSel(e), shouldSelectParent(e), shouldEditObjs(e),
						 shouldShowMeta(e),
						 getSelectedFromIsects(infos));
			} 
		}, 4); 
		
	}

	public void selectMultiple(CursorTool tool, MouseEvent e, Point2d begin,
			Point2d end, GeomPicker picker)
	{
		UIHook.run(e.getComponent(), 
				"Merlin3DSelector.selectMultiple",
				new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData data)
			{
				Collection<IsectInfo> infos = ISelectionLogic.find(tool,
						picker, begin, end, getSelectionFilter(tool));
				d_selLogic.handleSelectionMultiple(app, data,
						 e.getComponent(), e.getLocationOnScreen(),
						 shouldAddToSel(e), shouldSelectParent(e), shouldEditObjs(e),
						 shouldShowMeta(e), 
						 getSelectedFromIsects(infos));
			}
		}, 4);
	}

	/** Does the given event indicate that we should add to the selection? */
	final boolean shouldAddToSel(MouseEvent e)
	{
		// The mask test ignores any other modifiers held with Ctrl.
		return (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;
	}

	/** Does the given event request that we select the parent instead of the object? */
	final boolean shouldSelectParent(MouseEvent e)
	{
		return e.isAltDown();
	}

	/** Does the event in question suggest that we do an edit? */
	final boolean shouldEditObjs(MouseEvent e)
	{
		// Only a double click with the left button requests an edit.
		return e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2;
	}

	/** Does the given event suggest a popup should be displayed? */
	final boolean shouldShowMeta(MouseEvent e)
	{
		// In AWT, whether press or release is the popup trigger depends on the platform.
		return e.isPopupTrigger();
	}

	/** Given a set of intersection info, return everything that we're interested
	 * in for selection purposes.
	 */
	static Collection<Object> getSelectedFromIsects(
			Collection<IsectInfo> infos)
	{
		// Only each hit's obj is kept.
		return theUtil
				.map(infos, (IsectInfo inf) -> inf.obj);
	}
}
