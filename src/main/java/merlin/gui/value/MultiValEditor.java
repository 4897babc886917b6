/*
 * Keeps a fixed list of entries, each pairing an editor with a filter, an init check and a
 * converter, and shows one entry editor at a time in a CardLayout. loadValue picks the first entry
 * whose editor type and filter accept the value, loads the value into that editor and shows its
 * card. saveValue reads the value back from the selected entry. When the user picks an entry, the
 * current value goes through that entry's converter and init may cancel the pick; only then is the
 * change reported. All these paths share d_loading, so that combo and entry-editor events the
 * editor causes itself are not taken as user edits.
 */
package merlin.gui.value;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;

/**
 * Edits a value that can take one of several forms. A combo box offers one entry per form; the
 * editor of the selected entry is shown beside the combo box (or below it when used in a popup).
 * Picking another entry converts the current value to that entry's form.
 *
 * @param <T> Value type
 */
public class MultiValEditor<T> extends AValEditor<T> {
    private static final long serialVersionUID = 2618406151398217743L;

    /** Card shown while no entry matches the value (e.g. a mixed selection). */
    private static final String NO_ENTRY = "none";

    /**
     * One form of the value.
     *
     * @param <T> Value type of the whole editor
     * @param <U> Value type of this entry's editor
     */
    public static class Entry<T, U extends T> {
        /** The text shown in the combo box. */
        public final String key;
        /** The description shown as tooltip. */
        public final String tooltip;
        /** Edits the value while this entry is selected. */
        public final IValEditor<U> editor;
        /** Whether a value belongs to this entry (together with the type of the editor). */
        public final Predicate<? super T> filter;
        /**
         * Called when the user picks this entry, after the converted value is loaded into the
         * editor; false cancels the pick (e.g. a popup editor whose dialog was cancelled).
         */
        public final BooleanSupplier init;
        /**
         * Makes this entry's form of a value (the current value, possibly null); the result must
         * suit the entry's editor.
         */
        public final Function<? super T, ? extends T> converter;

        public Entry(final String key, final String tooltip, final IValEditor<U> editor,
            final Predicate<? super T> filter, final BooleanSupplier init, final Function<? super T, ? extends T> converter) {
            this.key = key;
            this.tooltip = tooltip;
            this.editor = editor;
            this.filter = filter;
            this.init = init;
            this.converter = converter;
        }

        /** An entry for one fixed value: it has no controls and matches only an equal value. */
        @SuppressWarnings("unchecked")
        public Entry(final String key, final String tooltip, final Class<?> type, final U value) {
            // The converter ignores the old value and init always accepts, so picking this entry
            // simply sets the fixed value.
            this(key, tooltip, new FixedValEditor<>((Class<U>) type, value), v -> Objects.equals(v, value), () -> true, v -> value);
        }

        /** True when the value belongs to this entry. */
        boolean matches(final Object val) {
            // A null value, or an editor with no type, skips the type check and leaves the
            // decision to the filter alone.
            final Class<?> type = editor.getType();
            if (val != null && type != null && !type.isInstance(val)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            final Predicate<Object> f = (Predicate<Object>) filter;
            return f.test(val);
        }

        @Override
        public String toString() {
            return key;
        }
    }

    private final List<Entry<T, ? extends T>> d_entries;
    private final guiComboBox<Entry<T, ? extends T>> d_combo;
    private final guiPanel d_cards;
    private final CardLayout d_cardLayout;

    /** The selected entry, or null while no entry matches the value. */
    private Entry<T, ? extends T> d_current;

    /** Set while the editor changes its own controls, so that their events are not taken as edits. */
    private boolean d_loading = false;

    /**
     * @param type Value type
     * @param entries The forms offered, in the order shown
     * @param popup true when the editor is shown in a popup dialog: the entry editor goes below the
     *            combo box instead of beside it
     */
    public MultiValEditor(final Class<?> type, final Collection<? extends Entry<T, ? extends T>> entries, final boolean popup) {
        super(type);
        // The entries are copied, so later changes to the caller's collection cannot shift the
        // combo items or the card indexes.
        d_entries = Collections.unmodifiableList(new ArrayList<>(entries));

        d_combo = new guiComboBox<>(d_entries);
        d_combo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                final Entry<?, ?> e = (Entry<?, ?>) value;
                // The combo holds no item while no entry matches, so a null value renders as empty
                // text.
                setText(e == null ? "" : e.key);
                // An empty tooltip becomes null, which shows no tooltip at all.
                setToolTipText(e == null ? null : emptyToNull(e.tooltip));
                return this;
            }
        });

        d_cardLayout = new CardLayout();
        d_cards = new guiPanel(d_cardLayout);
        d_cards.add(new guiPanel(), NO_ENTRY);
        for (int i = 0; i < d_entries.size(); i++) {
            final Entry<T, ? extends T> e = d_entries.get(i);
            // The card name is the entry's index in d_entries, the same name showEntry derives
            // with indexOf.
            d_cards.add(e.editor.getComponent(), Integer.toString(i));
            // Every entry editor is listened to, but entryEdited drops events from all but the
            // selected one.
            e.editor.addValueListener(ev -> entryEdited(e));
        }

        d_combo.addItemListener(ev -> {
            // Only selection events count, and only when they do not come from showEntry or
            // loadValue, which set d_loading.
            if (ev.getStateChange() == ItemEvent.SELECTED && !d_loading) {
                entryPicked(d_combo.getSelectedValue());
            }
        });

        final GridBagHelper gbh = new GridBagHelper(this, false);
        if (popup) {
            gbh.addRow(d_combo);
            gbh.addRow(d_cards, 1.0);
            gbh.finalizeRows();
        } else {
            // In the side-by-side layout, the combo and the card panel share one row, and the
            // cards take the extra width.
            gbh.add(d_combo, d_cards, 1.0);
        }

        // The editor starts with no entry selected and the empty card shown until a value is
        // loaded.
        showEntry(null);
    }

    private static String emptyToNull(final String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    /** The combo box that picks the form. */
    public guiComboBox<Entry<T, ? extends T>> getComboBox() {
        return d_combo;
    }

    /**
     * Adds the combo box and the entry editor as two cells to the current row of another form and
     * ends that row.
     *
     * @param gbh The form
     * @param editorBelow true to put the entry editor on an indented row of its own below the combo
     *            box
     */
    public void addTwoComps(final GridBagHelper gbh, final boolean editorBelow) {
        if (editorBelow) {
            gbh.add(d_combo);
            gbh.nextRow();
            // The cards fill all remaining columns of the indented row below the combo box.
            gbh.addIdentRow(d_cards, GridBagHelper.REMAINING, 1.0);
        } else {
            gbh.add(d_combo, d_cards, 1.0);
            gbh.nextRow();
        }
    }

    @Override
    public boolean isLive() {
        // The whole editor is live only if every entry editor is, because any of them may become
        // the selected one.
        for (final Entry<T, ? extends T> e : d_entries) {
            if (!e.editor.isLive()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        // With no selected entry there is no editor to ask, so the non-live text is empty.
        return d_current == null ? "" : d_current.editor.formatNonLiveValue();
    }

    @Override
    public void add(final GridBagHelper gbh) {
        gbh.add(this, 1.0);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        d_combo.setEnabled(enabled);
        for (final Entry<T, ? extends T> e : d_entries) {
            e.editor.getComponent().setEnabled(enabled);
        }
    }

    @Override
    protected void loadValue(final T value) {
        // The first match wins, so entry order settles overlapping filters: if two entries both
        // accept 5, the earlier one is selected. If no entry matches, found stays null and the
        // empty card is shown.
        Entry<T, ? extends T> found = null;
        for (final Entry<T, ? extends T> e : d_entries) {
            if (e.matches(value)) {
                found = e;
                break;
            }
        }
        // The previous flag is restored rather than cleared, so a nested call keeps the flag of an
        // outer caller set.
        final boolean old = d_loading;
        d_loading = true;
        try {
            if (found != null) {
                // The value is loaded before the card is shown, and both happen under d_loading,
                // so the value events the entry editor fires are not taken as edits.
                setEditorValue(found, value);
            }
            showEntry(found);
        } finally {
            d_loading = old;
        }
    }

    @Override
    protected T saveValue(final Mediator med) {
        if (d_current == null) {
            // Without a selected entry there is no editor to read, so the value this editor
            // already holds is returned unchanged.
            return getValue();
        }
        if (med == null) {
            // Without a mediator, the selected entry's value is read directly instead of
            // committed.
            return d_current.editor.getValue();
        }
        final boolean old = d_loading;
        d_loading = true;
        try {
            // d_loading is held while the entry editor commits, so value events it fires do not
            // re-enter entryEdited.
            return d_current.editor.commit(med);
        } finally {
            d_loading = old;
        }
    }

    /** Selects the entry in the combo box and shows its editor; null shows none. */
    private void showEntry(final Entry<T, ? extends T> e) {
        final boolean old = d_loading;
        // The flag keeps the item events fired by setSelectedItem and setSelectedIndex from
        // reaching entryPicked through the combo listener.
        d_loading = true;
        try {
            d_current = e;
            if (e == null) {
                d_combo.setSelectedIndex(-1);
                d_combo.setToolTipText(null);
                d_cardLayout.show(d_cards, NO_ENTRY);
            } else {
                d_combo.setSelectedItem(e);
                d_combo.setToolTipText(emptyToNull(e.tooltip));
                d_cardLayout.show(d_cards, Integer.toString(d_entries.indexOf(e)));
            }
        } finally {
            d_loading = old;
        }
        // The layout is redone after the card switch so that the newly shown editor is sized and
        // drawn.
        revalidate();
        repaint();
    }

    @SuppressWarnings("unchecked")
    private static <T, U extends T> void setEditorValue(final Entry<T, U> e, final T value) {
        // The cast is unchecked; loadValue calls this only for a matching entry, whose editor type
        // already accepted the value.
        e.editor.setValue((U) value);
    }

    @SuppressWarnings("unchecked")
    private static <T, U extends T> void convertInto(final Entry<T, U> e, final T value) {
        // Nothing checks the converter's result against the editor's type here; it relies on the
        // converter's contract to make a value that suits the editor.
        e.editor.setValue((U) e.converter.apply(value));
    }

    /** The user picked an entry: the value is converted to its form, unless its init refuses. */
    private void entryPicked(final Entry<T, ? extends T> e) {
        // Picking the selected entry again, or a null item, changes nothing.
        if (e == null || e == d_current) {
            return;
        }
        final Entry<T, ? extends T> previous = d_current;
        d_loading = true;
        try {
            // The value is converted before the card is shown, so the entry editor already holds
            // the new form when it becomes visible and when init runs.
            convertInto(e, getValue());
            showEntry(e);
            // A refused init brings back the previous card and combo selection. The previous
            // entry's editor was never touched, so it still shows the old value, and no change is
            // reported.
            if (!e.init.getAsBoolean()) {
                // cancelled: back to the entry that matched before
                showEntry(previous);
                return;
            }
        } finally {
            // The flag is cleared rather than restored, because entryPicked is reached only from
            // combo events that arrived while d_loading was false.
            d_loading = false;
        }
        // The pick is reported only after the flag is cleared, so it counts as a user edit.
        edited(e);
    }

    /** An entry's editor reported a change. */
    private void entryEdited(final Entry<T, ? extends T> e) {
        // Events from entries that are not selected, or from the editor's own loading, are
        // dropped.
        if (d_loading || e != d_current) {
            return;
        }
        edited(e);
    }

    private void edited(final Entry<T, ? extends T> e) {
        // A live editor's value is taken in at once through updateValue; otherwise only
        // fireNonLiveValueEdited is signalled.
        if (e.editor.isLive()) {
            updateValue();
        } else {
            fireNonLiveValueEdited();
        }
    }
}
