/*
 * Holds the tags field and its add and remove buttons, built together, so a section can lay them
 * out. The references are final and are only stored here.
 */
package merlin.mv.gui;

import javax.swing.JButton;

import merlin.gui.StrTagsField;

/**
 * The tag controls of an editor section: the tags field, and buttons that add tags to or remove
 * tags from every selected object.
 */
public class SelectionEditorPanel$TagControls {
    public final StrTagsField field;
    public final JButton add;
    public final JButton remove;

    public SelectionEditorPanel$TagControls(StrTagsField field, JButton add, JButton remove) {
        this.field = field;
        this.add = add;
        this.remove = remove;
    }
}
