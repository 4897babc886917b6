package merlin.gui;

import static merlin.Intl.intl;
import static thunderheadeng.gui.GridBagHelper.Anchor.CENTER;
import static thunderheadeng.util.Predicates.alwaysTrue;
import static thunderheadeng.util.Predicates.and;
import static thunderheadeng.util.theUtil.filter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.HTMLLabel;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import merlin.gui.SearchField;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * A dialog box that allows the user to specify the enabled state for a list of
 * objects. Derived classes must implement the {@link #format} method to
 * convert objects to a string label that will be displayed. If the derived
 * class needs to display more information about an object than is provided by
 * its string label, then a custom cell renderer may be given to the second
 * constructor.
 *
 * <p>
 * This dialog additionally supports an "any/choose" mode to simply indicate
 * whether the objects are enabled by default (any) or if a specific subset is
 * enabled. Group labels can optionally be shown with the object names. The
 * filter allows you to show and hide objects based on a user filter.
 * </p>
 *
 * @param <T> the type (or super-type) of objects managed by this list; objects
 * are compared by identity
 */
public abstract class ABooleanListDlg<T> extends guiDialog {

    /**
     * Shows a check box that toggles the display of group labels.
     */
    public final static int OPT_SHOW_GROUPS = 0x0001;

    /**
     * If set objects are by default displayed with group labels prefixing them.
     */
    public final static int OPT_SHOW_GROUPS_BY_DEFAULT = 0x0002;

    /**
     * If set, an "any/choose" toggle is provided.
     */
    public final static int OPT_ALLOW_ANY = 0x0004;

    /**
     * If true an error will be displayed if not at least one object is
     * selected.
     */
    public final static int OPT_REQUIRE_NONEMPTY = 0x0008;

    private static final long serialVersionUID = 1L;

    private final SearchField<T> d_filter;
    private final guiRadioButton d_anyBtn;
    private final guiRadioButton d_chooseBtn;
    final guiTable d_table;
    private final CheckboxTableCellRenderer d_enabledHeaderRenderer;
    private final MultiStateBooleanTableCell d_enabledCell;
    private final JButton d_clearSelBtn;
    private final guiLabel d_countLbl;
    private final Semaphore d_lock;
    private final guiCheckBox d_showOnlySelected;
    private final guiCheckBox d_showPathBox;
    private final HTMLBtn d_showingCountLbl;

    private int d_options;
    private List<T> d_availObjs = Collections.emptyList();

    //<editor-fold defaultstate="uncollapsed" desc="Constructors">
    /**
     * @param owner the owner window
     * @param title text for title bar
     * @param objLabel label to the set of objects, e.g. "Mission"
     * @param msg optional message shown above the list (may be null)
     * @param options a combination of the OPT_ flags
     * @param showSelectedByDefault if true initially only shows the objects
     * that are true; otherwise all objects are displayed by default.
     */
    protected ABooleanListDlg(Window owner,
            String title,
            String objLabel, String msg,
            int options,
            boolean showSelectedByDefault) {
        this(owner, title, objLabel, msg, options, showSelectedByDefault, null);
    }

    /**
     * @param owner the owner window
     * @param title text for title bar
     * @param objLabel label to the set of objects, e.g. "Mission"
     * @param msg optional message shown above the list (may be null)
     * @param options a combination of the OPT_ flags
     * @param showSelectedByDefault if true initially only shows the objects
     * that are true; otherwise all objects are displayed by default.
     * @param renderer a custom table cell renderer for the objects if the
     * label is insufficient to fully identify the object (may be null)
     */
    protected ABooleanListDlg(Window owner,
            String title,
            String objLabel, String msg,
            int options,
            boolean showSelectedByDefault,
            TableCellRenderer renderer) {

        // Rows hidden by filters stay in d_availObjs; the table model holds only the subset that
        // passes them.
        super(owner, title, 9);
        d_options = options;

        // The search runs over the full object list, not just the displayed rows, and is given
        // format for the text of each object.
        d_filter = new SearchField<>(
                () -> d_availObjs.stream(),
                o -> format(o));

        d_anyBtn = new guiRadioButton(intl("Any"));
        d_chooseBtn = new guiRadioButton(intl("Choose"));

        d_showOnlySelected = new guiCheckBox(intl("Display only selected rows"));
        d_showOnlySelected.setToolTipText(intl("If checked, only selected rows are displayed in the list. Uncheck to display all available rows."));

        d_showingCountLbl = new HTMLBtn("");
        // Clicking the "Displaying n/m" label removes both ways of hiding rows, so every object is
        // listed again.
        d_showingCountLbl.addActionListener(e -> {
            d_filter.clear();
            d_showOnlySelected.setSelected(false);
            updateTable();
        });

        d_clearSelBtn = new JButton(intl("Clear"));
        d_clearSelBtn.setToolTipText(intl("Clears the entire selection, including hidden rows."));
        // The model keeps selected objects whose rows are hidden, so setting an empty set clears
        // those too.
        d_clearSelBtn.addActionListener(a -> {
            getModel().setSelObjs(Collections.emptySet());
        });

        if (showSelectedByDefault) {
            d_showOnlySelected.setSelected(true);
        }
        d_showOnlySelected.addActionListener(a -> {
            if (d_showOnlySelected.isSelected() && !d_filter.isEmpty()) {
                // User wants to see all selected. But they have filtered the list, and
                // if they change it to all selected, the user may be surprised to see
                // that they are still filtered. So the solution is to remove the filter.
                d_filter.clear();
            } else {
                updateTable();
            }
        });
        d_filter.addObserver((observable, obj) -> {
            // Showing all matches unchecks the selected-only box so that matches outside the
            // selection also appear.
            if (obj == SearchField.SHOW_ALL_MATCHES) {
                d_showOnlySelected.setSelected(false);
            }
            updateTable();
        }, false);

        d_showPathBox = new guiCheckBox(intl("Show group labels"),
                (d_options & OPT_SHOW_GROUPS_BY_DEFAULT) != 0);
        d_showPathBox.setToolTipText(intl("If checked, group labels are shown with the names of the objects."));

        d_lock = new Semaphore(1); // used to suppress some event handling when a change is being triggered by user modifying the table
        d_countLbl = new guiLabel("test");
        d_countLbl.setFont(d_countLbl.getFont().deriveFont(Font.BOLD));

        guiButtonGroup bg = new guiButtonGroup(new AbstractButton[]{ d_anyBtn, d_chooseBtn });
        // Without the any/choose toggle, the hidden Choose button stays selected, so
        // getSelectedObjs returns the checked objects rather than null.
        if ((d_options & OPT_ALLOW_ANY) == 0) {
            d_anyBtn.setVisible(false);
            d_chooseBtn.setVisible(false);
            d_chooseBtn.setSelected(true); // must be forced to match visibility
        } else {
            // With the toggle shown, neither button starts selected until setObjectSelectionState
            // picks one.
            d_anyBtn.setVisible(true);
            d_chooseBtn.setVisible(true);
            d_chooseBtn.setSelected(false);

        }

        ObjTableModel<T> ltm = new ObjTableModel<>();

        d_table = new guiTable(ltm, 0);
        d_table.setRowSelectionAllowed(true);
        d_table.setColumnSelectionAllowed(false);
        d_table.setShowVerticalLines(false);
        d_enabledHeaderRenderer = new CheckboxTableCellRenderer();
        d_enabledCell = new MultiStateBooleanTableCell();

        TableColumn bc = d_table.getColumnModel().getColumn(0);
        bc.setHeaderValue(Boolean.FALSE); // don't ever want a header string
        bc.setHeaderRenderer(d_enabledHeaderRenderer);
        bc.setCellRenderer(d_enabledCell);
        bc.setCellEditor(d_enabledCell);

        TableColumn lc = d_table.getColumnModel().getColumn(1);
        lc.setHeaderValue(objLabel);

        // Clicking the label of a row toggles its check box.
        d_table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left click on the label column toggles here; the check box column edits
                // through its own cell editor.
                if (SwingUtilities.isLeftMouseButton(e)
                    && d_table.columnAtPoint(e.getPoint())==1) {
                    int row = d_table.rowAtPoint(e.getPoint());
                    // Column 0 reads TRUE for selected, null for semi-selected and FALSE
                    // otherwise.
                    Boolean b = (Boolean) d_table.getValueAt(row, 0);
                    b = (b != null) ? !b : true; // MultiBool table cell can be null to indicate indeterminate, but user means to toggle
                    d_table.setValueAt(b, row, 0);
                }
            }
        });

        lc.setCellRenderer(renderer != null ? renderer : new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 0x01L;

            @Override
            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table,
                        value,
                        isSelected,
                        hasFocus,
                        row, column);
                // Column 1 holds the object itself, so the default text is replaced with its
                // label.
                setText(format((T) value));
                return c;
            }
        });

        d_enabledHeaderRenderer.addActionListener(e -> {
            // Fails while handleTableChanged holds the lock to update this check box, so that
            // programmatic change is not taken as a user click.
            if (!d_lock.tryAcquire()) {
                return;
            }

            // This spawns a number of events. We will strip the ones the setSelectedObj would normally
            // trigger to enhance performance, and manually invoke handleTableChanged().
            IListenerStripper stripper = stripModelListeners(d_table);

            // A copy is needed because the model hands out an unmodifiable view. Only displayed
            // rows are added or removed, and selected hidden rows are kept. For example, with 3 of
            // 10 rows shown and 2 hidden ones selected, checking the header gives 5 selected.
            Set<T> s = new LinkedIdentityHashSet<>(getModel().getSelObjs());
            List<T> availObjs = getModel().getAvailObjs();
            if (d_enabledHeaderRenderer.isSelected()) {
                s.addAll(availObjs);
            } else {
                s.removeAll(availObjs);
            }
            getModel().setSelObjs(s);

            // The lock is released before handleTableChanged, which must acquire it itself to sync
            // the header check box.
            d_lock.release();
            stripper.restore();

            handleTableChanged();
        });

        // Every model change, including a single cell edit, refreshes the counts and the header
        // check box.
        d_table.getModel().addTableModelListener(tme -> handleTableChanged());

        d_showPathBox.addItemListener(i -> {
            // With no filter only the labels change, so a repaint is enough. With a filter, format
            // may read isShowPath, so the matching rows are recomputed.
            if (d_filter.isEmpty()) {
                d_table.repaint();
            } else {
                updateTable();
            }
        });

        LinkStatus.link(d_chooseBtn,
                new Component[]{d_table, d_countLbl, d_showPathBox, d_showOnlySelected,
                    d_filter, d_showingCountLbl});

        ItemListener updateTableHandler = e -> {
            // Any button fires two events: one for the de-selected button and another
            // for the selected button. Only the selected one is handled so the table
            // is not updated twice.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                handleTableChanged();
            }
        };
        bg.stream().forEach(b -> b.addItemListener(updateTableHandler));

        JScrollPane jsp = new JScrollPane(d_table);
        // The scroll pane starts wider when group labels are on at start (300x150 versus 200x120
        // pixels).
        if (d_showPathBox.isSelected()) {
            jsp.setPreferredSize(new Dimension(300, 150));
        } else {
            jsp.setPreferredSize(new Dimension(200, 120));
        }

        GridBagHelper gbh = new GridBagHelper(getDialogPane());

        // Optional message shown above the table.
        if (msg != null) {
            HTMLLabel l = new HTMLLabel(msg, 200);
            l.setMinimumSize(new Dimension(1, l.getPreferredSize().height));
            l.setPreferredWidth(1); // so the pref size is computed as width of 1
            l.setWrapEnabled(true);
            l.setOpenLinksAsWebpages(false);
            gbh.addFilledRow(l);
        }

        if ((d_options & OPT_ALLOW_ANY) == OPT_ALLOW_ANY) {
            gbh.addRow(d_anyBtn);
            gbh.addRow(d_chooseBtn);
            gbh.indent();
        }

        gbh.addFilledRow(d_filter);
        gbh.addRow(jsp, new double[]{1, 1});
        final guiPanel pg = new guiPanel();
        new GridBagHelper(pg).addRow(d_countLbl, d_clearSelBtn);
        gbh.addRow(pg, CENTER, 0);
        gbh.addFilledRow(d_showingCountLbl);
        gbh.addRow(d_showOnlySelected);
        if ((d_options & OPT_SHOW_GROUPS) != 0) {
            gbh.addRow(d_showPathBox);
        }

        // Sizes the check box column to its header check box.
        bc.sizeWidthToFit();
        setResizable(true);
    }
    //</editor-fold>      

    private void handleTableChanged() {
        // Set the label to show the new count
        int ne = getModel().getEnabledCount();
        // Counts all selected objects, hidden ones included: 5 selected with 2 shown reads "5 rows
        // selected".
        String ec = (ne == 1) ? intl("1 row selected") : String.format(intl("%d rows selected"), ne);
        d_countLbl.setText(ec);

        // Shown only when filters hide rows, e.g. "Displaying 4/10 rows" for 4 of 10.
        if (getModel().getAvailObjs().size() < d_availObjs.size()) {
            d_showingCountLbl.setText(String.format(intl("Displaying %1$d/%2$d rows"),
                    getModel().getAvailObjs().size(), d_availObjs.size()));
            d_showingCountLbl.setVisible(true);
            d_showingCountLbl.setToolTipText(intl("Click to display all rows"));
        } else {
            d_showingCountLbl.setVisible(false);
        }

        // Clearing is enabled only in Choose mode with something selected; in Any mode
        // getSelectedObjs ignores the selection.
        d_clearSelBtn.setEnabled(d_chooseBtn.isSelected() && !getModel().getSelObjs().isEmpty());

        // Avoid re-entrancy: updating the table header check box may fire its action.
        if (!d_lock.tryAcquire()) {
            return;
        }

        // False when no rows are displayed, so an empty table leaves the header unchecked.
        boolean ae = getModel().areAllEnabled();

        d_enabledHeaderRenderer.setSelected(ae);
        d_table.getTableHeader().repaint();
        d_table.repaint(); // have to do this as well to get column header to paint right
        d_lock.release();
    }

    /**
     * Gets a string label of the object of the given type. This label does
     * not necessarily have to be unique among all of the objects because they
     * are only used for display purposes.
     *
     * @param obj the object to label
     * @return the label displayed for the object
     */
    public abstract String format(T obj);

    /**
     * Returns true if the table shows the path or grouping string prefix (this
     * value is only useful or valid when the {@link #OPT_SHOW_GROUPS} option is
     * specified).
     *
     * @return true if group labels are shown
     */
    protected boolean isShowPath() {
        return d_showPathBox.isSelected();
    }

    /**
     * Strips the listeners and returns a {@link IListenerStripper} that may be
     * used to restore the listeners.
     *
     * @param tbl the table or whose model the listeners are stripped
     * @return an object used to restore the listeners
     */
    private IListenerStripper stripModelListeners(JTable tbl) {
        ObjTableModel<T> tm = getModel();
        return guiUtil.stripListeners(
                tm::addTableModelListener,
                tm::getTableModelListeners,
                tm::removeTableModelListener);
    }

    //<editor-fold defaultstate="uncollapsed" desc="Table Content Methods">
    /**
     * Sets the objects available in the chooser and updates the display. A
     * list is given, in case a derived implementation wishes to order them in
     * some fashion.
     *
     * @param objs the available objects
     */
    public void setAvailObjs(List<T> objs) {
        // The list is kept as given, not copied, and its order becomes the row order.
        d_availObjs = objs;
        updateTable();
    }

    /**
     * Same as passing no semi-selected objects.
     */
    public void setObjectSelectionState(Set<T> selectedObjs) {
        setObjectSelectionState(selectedObjs, Collections.emptySet());
    }

    /**
     * A null selectedObjs selects neither Any nor Choose, so getSelectedObjs then returns null. An
     * empty set means Any only with OPT_ALLOW_ANY; otherwise it means Choose with no rows checked.
     * The table is filled first, then the buttons are set.
     */
    public void setObjectSelectionState(Set<T> selectedObjs, Set<T> semiSelectedObjs) {
        updateTable(selectedObjs, semiSelectedObjs);

        boolean allowAny = (d_options & OPT_ALLOW_ANY) != 0;

        if (selectedObjs == null) {
            d_anyBtn.setSelected(false);
            d_chooseBtn.setSelected(false);
        } else if (selectedObjs.isEmpty() && allowAny) {
            // Assumed to be "any"
            d_anyBtn.setSelected(true);
        } else {
            d_chooseBtn.setSelected(true);
        }
    }

    private void updateTable() {
        updateTable(getModel().getSelObjs(), getModel().getSemiSelObjs());
    }

    private void updateTable(Set<T> selectedObjs, Set<T> semiSelectedObjs) {

        // A row must pass both the selected-only test (selected or semi-selected) and the search
        // filter. The selected-only test is skipped when selectedObjs is null.
        Predicate<T> predicate = and(
                d_showOnlySelected.isSelected() && selectedObjs != null
                ? Filters.accept(selectedObjs).or(Filters.accept(semiSelectedObjs))
                : alwaysTrue(),
                d_filter.getFilter()
        );

        IFilteredCollection<T> fc = filter(d_availObjs, predicate);
        // Null sets become empty sets in the model.
        getModel().setAvailObjs(new ArrayList<>(fc),
                (selectedObjs != null) ? selectedObjs : Collections.emptySet(),
                (semiSelectedObjs != null) ? semiSelectedObjs : Collections.emptySet());

        handleTableChanged();
    }

    /**
     * Returns the objects which the user selected the check box for filtered to
     * the desired assignable class.
     *
     * @return an empty set if "Any" is selected, or null if neither "Any" nor
     * "Choose" is selected.
     */
    public <T2> Set<T2> getSelectedObjs(Class<T2> clazz) {
        if (d_anyBtn.isSelected()) {
            return Collections.EMPTY_SET;
        }
        if (d_chooseBtn.isSelected()) {
            // Each call builds a new set holding only the objects assignable to clazz.
            return new LinkedIdentityHashSet(
                    theUtil.filter(getModel().getSelObjs(), clazz));
        }
        return null;

    }
    //</editor-fold>      

    /**
     * Returns the objects whose check box is in the indeterminate
     * (semi-selected) state, filtered to the desired assignable class.
     *
     * @param clazz the class to filter the objects to
     * @return an empty set if "Any" is selected, or null if neither "Any" nor
     * "Choose" is selected.
     */
    public <T2> Set<T2> getSemiSelectedObjs(Class<T2> clazz) {
        if (d_anyBtn.isSelected()) {
            return Collections.EMPTY_SET;
        }
        if (d_chooseBtn.isSelected()) {
            return new LinkedIdentityHashSet(
                    theUtil.filter(getModel().getSemiSelObjs(), clazz));
        }
        return null;

    }

    /**
     * Validates the selection. If {@link #OPT_REQUIRE_NONEMPTY} is set, at
     * least one object must be selected. If selected rows are hidden, the user
     * is asked whether to continue.
     *
     * @return true if the data is valid
     */
    @Override
    public boolean validateData(boolean showDialogs, boolean showHiddenSelection) {
        if (!super.validateData(showDialogs, showHiddenSelection)) {
            return false;
        }

        // Hidden selected objects count too, so a selection hidden by the filter still meets the
        // requirement.
        if ((d_options & OPT_REQUIRE_NONEMPTY) != 0
            && getModel().getSelObjs().isEmpty()) {

            if (showDialogs) {
                JOptionPane.showMessageDialog(this,
                        intl("At least one object must be selected."),
                        intl("Invalid Selection"),
                        JOptionPane.ERROR_MESSAGE);
            }

            return false;
        }

        if (showDialogs) {

            // This check runs only when rows are hidden and some selected object is not among the
            // displayed rows.
            if (d_chooseBtn.isSelected() && getModel().getAvailObjs().size() != d_availObjs.size()) {

                // We may not have removed all hidden objects from the
                // selection, so we should determine if any of them
                // are hidden out from under the user's nose...
                //
                IdentityHashSet ahs = new IdentityHashSet(getModel().getAvailObjs());
                // An identity set is used to match the model, which compares objects by identity.
                if (getModel().getSelObjs().stream().anyMatch(o -> !ahs.contains(o))) {
                    int optionSelected = JOptionPane.showConfirmDialog(this,
                            intl("Some selected rows are not displayed in the list. Do you want to continue anyway?\nClick No to cancel and see the entire selection for review."),
                            intl("Hidden Selected Rows"),
                            JOptionPane.YES_NO_CANCEL_OPTION);
                    // No keeps the dialog open and, if asked, reveals the whole selection. Cancel
                    // or closing the question also returns false; only Yes continues.
                    if (optionSelected == JOptionPane.NO_OPTION) {
                        if (showHiddenSelection) {
                            d_filter.clear();
                            d_showOnlySelected.setSelected(true); // for display purposes only
                            updateTable();
                        }
                        return false;
                    } else if (optionSelected != JOptionPane.YES_OPTION) {
                        return false; // cancel
                    }
                }

            }
        }

        return true;
    }

    private ObjTableModel<T> getModel() {
        // The constructor builds the table with an ObjTableModel.
        return (ObjTableModel<T>) d_table.getModel();
    }

    /**
     * Table model holding the available objects and their selection state.
     *
     * @param <T> the type of objects in the table
     */
    static class ObjTableModel<T> extends AbstractTableModel {

        private static final long serialVersionUID = 1;

        private List<T> d_availObjs;

        private Set<T> d_selObjs;

        private Set<T> d_semiSelObjs;

        public ObjTableModel() {
            this(Collections.emptyList(),
                    Collections.emptySet(),
                    Collections.emptySet());
        }

        public ObjTableModel(List<T> availObjs,
                Collection<T> selObjs,
                Collection<T> semiSelObjs) {
            d_availObjs = availObjs;
            // The given collections are copied into new sets, so edits to the selection never
            // change the caller's collections.
            d_selObjs = new LinkedIdentityHashSet(selObjs);
            d_semiSelObjs = new LinkedIdentityHashSet(semiSelObjs);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return Boolean.class;
                case 1:
                    return Object.class;
                default:
                    return super.getColumnClass(columnIndex);
            }
        }

        public void setAvailObjs(List<T> availObjs, Collection<T> selectedObjs,
                Collection<T> semiSelectedObjs) {
            d_availObjs = availObjs;
            // A new copy is made unless the very same set instance is passed in.
            if (selectedObjs != d_selObjs) {
                d_selObjs = new LinkedIdentityHashSet(selectedObjs);
            }
            if (semiSelectedObjs != d_semiSelObjs) {
                d_semiSelObjs = new LinkedIdentityHashSet(semiSelectedObjs);
            }

            // The row list itself may have changed, so the whole table is refreshed.
            fireTableDataChanged();
        }

        public List<T> getAvailObjs() {
            return Collections.unmodifiableList(d_availObjs);
        }

        /**
         * Gets a set of the selected objects. Don't expect the underlying selection
         * object to remain the same.
         *
         * @return an unmodifiable view of the selected objects
         */
        public Set<T> getSelObjs() {
            return Collections.unmodifiableSet(d_selObjs);
        }

        /**
         * Gets a set of the semi-selected objects, that is those objects whose
         * check box is shown in the indeterminate state.
         *
         * @return an unmodifiable view of the semi-selected objects
         */
        public Set<T> getSemiSelObjs() {
            return Collections.unmodifiableSet(d_semiSelObjs);
        }

        /**
         * Replaces the selected objects. Objects that become selected are
         * removed from the semi-selected objects.
         *
         * @param selObjs the new selected objects
         */
        public void setSelObjs(Collection<T> selObjs) {
            d_selObjs = new LinkedIdentityHashSet(selObjs);
            // The set is replaced by a copy before removal, so a view handed out earlier by
            // getSemiSelObjs keeps its old contents.
            d_semiSelObjs = new LinkedIdentityHashSet(d_semiSelObjs);
            d_semiSelObjs.removeAll(d_selObjs);

            // With an empty list the range would be the invalid 0 to -1.
            if (!d_availObjs.isEmpty()) {
                fireTableRowsUpdated(0, d_availObjs.size() - 1);
            }
        }

        /**
         * Replaces the semi-selected objects. Objects that become semi-selected
         * are removed from the selected objects.
         *
         * @param semiSelObjs the new semi-selected objects
         */
        public void setSemiSelObjs(Collection<T> semiSelObjs) {
            d_semiSelObjs = new LinkedIdentityHashSet(semiSelObjs);
            // The set is replaced by a copy before removal, so a view handed out earlier by
            // getSelObjs keeps its old contents.
            d_selObjs = new LinkedIdentityHashSet(d_selObjs);
            d_selObjs.removeAll(d_semiSelObjs);
            if (!d_availObjs.isEmpty()) {
                fireTableRowsUpdated(0, d_availObjs.size() - 1);
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return (column == 0);
        }

        @Override
        public int getRowCount() {
            return d_availObjs.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0: {
                    Object o;
                    if (d_selObjs.contains(d_availObjs.get(row))) {
                        o = Boolean.TRUE;
                    } else {
                        // Selected takes precedence over semi-selected; null is the indeterminate
                        // state.
                        o = d_semiSelObjs.contains(d_availObjs.get(row)) ? null : Boolean.FALSE;
                    }

                    return o;
                }
                case 1:
                    return d_availObjs.get(row);
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            switch (column) {
                case 0: {
                    // Null and FALSE both clear the row. Editing never makes a row semi-selected;
                    // only setSemiSelObjs does.
                    Boolean b = (Boolean) value;
                    if (b != null && b == true) {
                        d_selObjs.add(d_availObjs.get(row));
                        d_semiSelObjs.remove(d_availObjs.get(row));
                    } else {
                        d_selObjs.remove(d_availObjs.get(row));
                        d_semiSelObjs.remove(d_availObjs.get(row));
                    }
                    // This reaches the dialog's model listener, which refreshes the counts and the
                    // header box.
                    fireTableCellUpdated(row, column);
                    break;
                }
                default:
                    assert false;
                    break;
            }
        }

        public boolean areAllEnabled() {
            // Only displayed rows are tested, and the result is false when there are none.
            return !d_availObjs.isEmpty()
                    && d_availObjs.stream().allMatch(o -> d_selObjs.contains(o));
        }

        /**
         * Gets the number of selected objects.
         *
         * @return the number of selected objects
         */
        public int getEnabledCount() {
            // Includes selected objects whose rows are hidden.
            return d_selObjs.size();
        }
    }

}
