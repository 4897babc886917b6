package merlin.gui;

import java.awt.Component;

/**
 * A command run when a control of a property panel changes.
 */
public interface IPropEditCommand {
    /**
     * @param source the control that changed
     * @param commit true when the change is final (focus lost, button pressed), false while editing
     */
    void updateProp(Component source, boolean commit);
}
