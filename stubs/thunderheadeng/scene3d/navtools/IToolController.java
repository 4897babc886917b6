// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.GeomPicker;

/** The view a cursor tool works in. */
public interface IToolController {
	/** The scenes tools draw into; the first is the main one. */
	ModelScene[] getToolScenes();

	/** The picker snapping finds geometry with. */
	GeomPicker getSnapper();

	/** The component the scene is shown in. */
	Component getRenderComp();

	ColorMgr getColors();

	/** The animation session shown, if any. */
	Object getAnimSession();

	/** Where tools write their status. */
	guiStatusMessage getStatusMessage();

	/** The internal length unit, then the unit lengths are shown in. */
	Unit[] getLengthUnits();

	/** Ends tool, keeping its work when commit is set; true when it ended. */
	boolean endTool(Tool tool, boolean commit);
}
