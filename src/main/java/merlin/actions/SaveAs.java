/*
 * A menu action that saves through Save.saveToFile, passing true as the last argument.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** Saves the current model to a .pth file chosen by the user. */
public class SaveAs extends AMerlinOp
{
    /**
     * One shared SaveAs instance serves this hook, with its localized menu text.
     */
    public static final UIHook UI_HOOK =
            new UIHook(new SaveAs(), Intl.intl("Save &As...,-,Save model as,Save the current model under a new file name"));

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        // Always asks for the file, even when the model already has one.
        Save.saveToFile(app, data, true);
    }
}
