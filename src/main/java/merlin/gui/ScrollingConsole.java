/*
 * Appends lines of text to a non-editable text pane inside a scroll pane, each in a chosen style,
 * and moves the caret to the end so the view follows the last line. Calls from other threads are
 * queued onto the event thread, and the whole log can be written out as plain text.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A read-only text log that scrolls to each new line. Lines can be drawn in a style, e.g. warnings
 * in red. Lines may be added from any thread.
 */
public class ScrollingConsole extends JScrollPane {
    private static final long serialVersionUID = 1L;

    /** Style of ordinary lines. */
    public static final AttributeSet STYLE_DEFAULT = new SimpleAttributeSet();

    /** Style of warnings and errors. */
    public static final AttributeSet STYLE_WARN;

    static {
        final SimpleAttributeSet warn = new SimpleAttributeSet();
        StyleConstants.setForeground(warn, Color.RED.darker());
        STYLE_WARN = warn;
    }

    private final JTextPane d_text;

    public ScrollingConsole() {
        d_text = new JTextPane();
        d_text.setEditable(false);
        setViewportView(d_text);
    }

    /** Adds a line in the default style. */
    public void addLine(final String line) {
        addLine(STYLE_DEFAULT, line);
    }

    /** Adds a line in the given style and scrolls to it. */
    public void addLine(final AttributeSet style, final String line) {
        // Off the event thread the same call is queued and repeated there, so the document only
        // changes on the event thread and lines keep their call order.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(() -> addLine(style, line));
            return;
        }
        final Document doc = d_text.getDocument();
        try {
            // A null line is added as an empty line; every line ends with a newline.
            doc.insertString(doc.getLength(), (line != null ? line : "") + "\n", style);
        } catch (BadLocationException e) {
            // Inserting at the current length is always a valid position, so the checked exception
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Moving the caret to the end scrolls the pane to the newest line.
        d_text.setCaretPosition(doc.getLength());
    }

    /** Writes the whole log as plain text. */
    public void writeText(final PrintStream out) {
        out.print(d_text.getText());
        out.flush();
    }
}
