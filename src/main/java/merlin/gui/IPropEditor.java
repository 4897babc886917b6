package merlin.gui;

import java.awt.Component;

import thunderheadeng.gui.Validateable;

/**
 * An editor that {@link PropPanel} shows one at a time.
 */
public interface IPropEditor extends Validateable {
    /** Called after the editor is shown, e.g. to take the focus. */
    void activate();

    /** Writes pending edits back. */
    void commit();

    /** The component that is shown. */
    Component getComponent();
}
