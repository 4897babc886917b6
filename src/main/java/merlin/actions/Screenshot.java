/*
 * Opens a modal snapshot dialog for the main frame's model view, letting the user capture an image
 * of the current model.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.SnapshotDialog;

/**
 * Take a screenshot of the current model view.
 *
 */
public class Screenshot extends AMerlinOp
{
    public static final UIHook UI_HOOK =
            new UIHook(new Screenshot(),
                    Intl.intl("Screenshot...,-,Take a screenshot of the current model"), 0);

    @Override public void run(MerlinApp app, MerlinData data)
    {
        new SnapshotDialog(app.getMainFrame(), app.getModelView()).doModal();
    }
}
