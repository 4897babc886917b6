/*
 * A debug action that always fails: running it recurses four levels and then throws a
 * RuntimeException, giving a stack several frames deep for testing how errors are reported.
 */
package merlin.actions;

import static merlin.Intl.intl;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;

public class ErrorAction extends AMerlinOp {
    public static final Icon ICON = UIHook.loadIcon("merlin/icons/stop.png");
    public static final UIHook UI_HOOK = new UIHook(new ErrorAction(), intl("Error,-,Create an Error,[DEBUG] Test Error Dialog"), ICON);

    @Override
    public void run(MerlinApp app, MerlinData data) {
        recurse(4);
    }

    private void recurse(int i) {
        if (i == 0) {
            throw new RuntimeException("Recursion Terminated");
        } else {
            recurse(i - 1);
        }
    }
}
