package merlin.gui;

/**
 * A dialog that asks for the name of a new object and, optionally, an existing object to base it on.
 */
public interface INewDlg<T> {
    /**
     * Shows the dialog and waits until it is closed.
     * @return 1 when the user accepted, anything else for cancel
     */
    int doModal();

    /** The name entered. */
    String getName();

    /** The object to copy for the new one, or null to make a new default object. */
    T getBaseObject();
}
