package merlin.gui.value;

import static merlin.Intl.intl;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;

/**
 * Editor class for complex values that have a special-purpose editor that pops up in a dialog.
 *
 * @param <T> Value type
 */
public class PopupValEditor<T> extends AValEditor<T> implements IValEditor<T>, IEventObserver {
    private static final long serialVersionUID = -5663638864598041174L;

    /** The text shown when there is no single formatted value to display. */
    private static final String MIXED = intl("&lt;mixed&gt;");

    /** How the current value is shown and how the edit dialog is opened. */
    public enum Mode {
        /** An HTML button that shows the formatted value and opens the edit dialog when pressed. */
        HTML,

        /** A read-only text field showing the formatted value, with a separate button that opens the edit dialog. */
        BUTTON;
    }

    private final Mode d_mode;
    /**
     * Called once in the constructor to learn liveness, then again for each edit that has no
     * pending editor.
     */
    private final Supplier<? extends IValEditor<T>> d_editor;
    private final boolean d_live;
    private final String d_desc;
    private final Function<T, String> d_formatter;

    private final guiTextField d_fldText;
    private final JButton d_editButton;
    private final HTMLBtn d_htmlBtn;

    private final Predicate<Events> d_needsUpdate;

    /**
     * Holds the editor of a confirmed non-live edit until saveValue commits it. While it is set,
     * formatting and loading go through it.
     */
    private IValEditor<T> d_lastEditor;

    /**
     * Initializes a new instance of the {@link PopupValEditor} class.
     *
     * @param mode Mode of popup dialog.
     * @param type Type of edited asset.
     * @param desc The help hint text.
     * @param newEditor New editor function.
     * @param formatter Formatter to apply to non-live values.
     */
    public PopupValEditor(final Mode mode, final Class<T> type, final String desc,
        final Supplier<? extends IValEditor<T>> newEditor, final Function<T, String> formatter) {

        this(mode, type, desc, newEditor, formatter, Predicates.alwaysFalse());
    }

    /**
     * Initializes a new instance of the {@link PopupValEditor} class.
     *
     * @param mode Mode of popup dialog.
     * @param type Type of edited asset.
     * @param desc The help hint text.
     * @param newEditor New editor function.
     * @param formatter Formatter to apply to non-live values.
     * @param needsUpdate Used to determine if the button text needs to be updated when new events are added to the
     *            application's {@linkplain Events events}.
     */
    public PopupValEditor(final Mode mode, final Class<T> type, final String desc,
        final Supplier<? extends IValEditor<T>> newEditor, final Function<T, String> formatter,
        final Predicate<Events> needsUpdate) {
        super(type);
        d_mode = mode;
        d_formatter = formatter;
        d_editor = newEditor;
        d_desc = desc;
        d_needsUpdate = needsUpdate;

        // This editor instance is built only to read isLive and is then discarded.
        d_live = d_editor.get().isLive();

        // The dialog opens after the current action event has finished processing.
        final ActionListener al = e -> SwingUtilities.invokeLater(this::editValue);

        if (mode == Mode.HTML) {
            d_fldText = null;
            d_editButton = null;
            d_htmlBtn = new HTMLBtn("");
            d_htmlBtn.addActionListener(al);
        } else {
            d_htmlBtn = null;
            d_fldText = new guiTextField();
            d_fldText.setEditable(false);
            final Dimension d = d_fldText.getPreferredSize();
            d_fldText.setPreferredSize(new Dimension((int) (d.width * 2.5), d.height));
            d_editButton = new JButton(intl("Edit..."));
            d_editButton.addActionListener(al);
        }

        final GridBagHelper gbh = new GridBagHelper(this);
        add(gbh);
        gbh.finalizeRows();

        // d_lastEditor is still null here, so this only sets the displayed text.
        loadValue(getValue());

        // Only a real predicate registers an observer; the default alwaysFalse never does.
        if (!Predicates.alwaysFalse(needsUpdate)) {
            MerlinApp.getAppData().getEvents().addObserver(this);
        }
    }

    @Override
    public boolean isLive() {
        return d_live;
    }

    @Override
    public void update(final Events events) {
        if (d_needsUpdate.test(events)) {
            updateText();
        }
    }

    @Override
    public void add(final GridBagHelper gbh) {
        if (d_mode == Mode.HTML) {
            gbh.add(new Object[] { d_htmlBtn, 1.0 });
        } else {
            gbh.add(new Object[] { d_fldText, 1.0, d_editButton });
        }
    }

    @Override
    public T saveValue(final Mediator m) {
        if (isLive()) {
            return getValue();
        }

        // The pending editor is committed once and then dropped, so the next edit starts from a
        // fresh editor seeded with getValue.
        if (d_lastEditor != null) {
            // Some non-live editors need a "finalize" operation to
            // be done before their value can be used. This prevents
            // a non-finalized or in-process value from being used
            // before hand.
            final T ret = d_lastEditor.commit(m);
            d_lastEditor = null;
            return ret;
        }

        return getValue();
    }

    public void loadValue(final T val) {
        updateText(val);
        if (d_lastEditor != null) {
            d_lastEditor.setValue(val);
        }
    }

    @Override
    public String formatNonLiveValue() {
        if (isLive()) {
            return "";
        }

        if (d_lastEditor != null) {
            return d_lastEditor.formatNonLiveValue();
        }

        final T val = getValue();
        // A null value stays null, which updateText shows as the mixed marker.
        return val == null ? null : d_formatter.apply(val);
    }

    public void updateText() {
        updateText(getValue());
    }

    private void updateText(final T val) {
        updateText(val == null ? null : d_formatter.apply(val));
    }

    private void updateText(final String text) {
        // A null value or a null formatter result is shown as the mixed marker.
        final String textWithDefault = text != null ? text : MIXED;

        switch (d_mode) {
            case BUTTON:
                d_fldText.setText(textWithDefault);
                d_fldText.setCaretPosition(0);
                // Empty text removes the tooltip instead of showing an empty one.
                d_fldText.setToolTipText(textWithDefault.isEmpty() ? null : textWithDefault);
                break;

            case HTML:
                d_htmlBtn.setText(textWithDefault);
                d_htmlBtn.setToolTipText(textWithDefault.isEmpty() ? null : ("<html>" + textWithDefault + "</html>"));
                break;

            default:
                break;
        }
    }

    public boolean editValue() {
        final Window wnd = SwingUtilities.getWindowAncestor((d_htmlBtn != null) ? d_htmlBtn : d_fldText);
        // Reusing the pending editor makes a reopened dialog show edits that have not been
        // committed yet.
        IValEditor<T> ve = d_lastEditor;
        if (ve == null) {
            ve = d_editor.get();
            ve.setValue(getValue());
        }

        // 1 is the dialog's OK result
        if (new EditValDlg<>(wnd, d_desc, ve).doModal() != 1) {
            return false;
        }

        // Live editors write their value at once. Non-live ones only update the text and keep the
        // editor until saveValue.
        if (isLive()) {
            setValue(ve.getValue());
        } else {
            d_lastEditor = ve;
            updateText(ve.formatNonLiveValue());
            fireNonLiveValueEdited();
        }

        return true;
    }
}
