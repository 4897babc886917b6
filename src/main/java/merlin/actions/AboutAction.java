/*
 * Opens the modal About dialog over the main frame.
 */
package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.AboutDlg;

// show 'about' dlg
public class AboutAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About..."));

	@Override public void run(final MerlinApp app, final MerlinData data)
	{
		// OpenGL details are passed as a supplier, so the render component is queried only when
		// the dialog asks for them.
		new AboutDlg(app.getMainFrame(),  PathfinderLM.getInstance(), () -> app.getModelView().getRenderComp().getOpenGLInfo()).doModal();
	}
}
