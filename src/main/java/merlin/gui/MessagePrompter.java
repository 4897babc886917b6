/*
 * Shows a modal yes/no box titled with the localized "Confirm" and turns the answer into a
 * boolean; the class holds only static code and cannot be created.
 */
package merlin.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

import merlin.Intl;

/**
 * Asks the user simple questions in modal message boxes.
 */
public class MessagePrompter {
    private MessagePrompter() {
    }

    /**
     * Asks a yes/no question.
     * @return true only if the user answered yes
     */
    public static boolean promptUserYesNo(Component parent, String msg) {
        // Closing the box and answering no both give false, since only YES_OPTION counts as yes.
        return JOptionPane.showConfirmDialog(parent, msg, Intl.intl("Confirm"), JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }
}
