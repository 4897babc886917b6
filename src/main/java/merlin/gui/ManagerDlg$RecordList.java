package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.data.ICompElement;

import thunderheadeng.gui.guiPanel;

/**
 * Supports a list inside a border layout. Resize list upward when dialog
 * resizes.
 *
 * @see ManagerDlg
 */
public class ManagerDlg$RecordList extends guiPanel implements ListSelectionListener {
    private static final long serialVersionUID = -1017895551275946059L;
    /**
     * Package-visible so that ManagerDlg can bind accelerators on the list.
     */
    final JList<Object> d_list;
    private final JScrollPane d_jsp;
    private final List<ListSelectionListener> d_listeners;
    /**
     * True while updateModelView rebuilds the model, so the selection events from clearing and
     * re-adding are not forwarded.
     */
    private boolean d_suppressNotify;

    final ManagerDlg dialog;

    public ManagerDlg$RecordList(ManagerDlg dialog)
    {
        this.dialog = dialog;

        d_list = new JList<>();
        d_list.addListSelectionListener(this);

        ///Have singular selection
        d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        d_jsp = new JScrollPane(d_list);
        d_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        //Now since very long lines, scrollbar is ALWAYS WANTED here...
        d_jsp.setPreferredSize(new Dimension(120, 180));

        setLayout(new BorderLayout());
        add(d_jsp, BorderLayout.CENTER);

        //Gui only
        this.d_suppressNotify = false;

        d_listeners = new ArrayList<>();
    }

    public int getSelectedIx() {
        return d_list.getSelectedIndex();
    }

    @SuppressWarnings("unchecked")
    public <E extends ICompElement> E getItem(int ix) {
        // No bounds check here; getSelectedItem is the checked variant.
        return (E) d_list.getModel().getElementAt(ix);
    }

    /**
     * Grab the current selected item
     *
     * @return The item if has valid and selected ix, otherwise null
     */
    public <E extends ICompElement> E getSelectedItem() {
        final int ix = getSelectedIx();
        if (ix >= 0 && ix < d_list.getModel().getSize()) {
            return getItem(ix);
        }
        // No item
        return null;
    }

    /**
     * Since we just have a recordlist, no need to support multiple selection when selection has to trigger side effects
     */
    public void select(int ix) {
        // Listeners may be notified twice, once from the list and once explicitly. The explicit
        // call also notifies when the index is unchanged, so listeners must tolerate repeats.
        d_list.setSelectedIndex(ix);

        valueChanged();//notify selection changed
    }

    public void select(ICompElement th) {

        d_list.setSelectedValue(th, true);

        valueChanged();//notify selection changed

    }

    public void setModel(ManagerDlg$IManager mgr, ListCellRenderer ren) {
        d_list.setCellRenderer(ren);
        // Installs a new DefaultListModel. updateModelView casts to that type, so it relies on
        // this being called first.
        d_list.setModel(new DefaultListModel<>());

        updateModelView(mgr);
    }

    public void updateModelView(ManagerDlg$IManager mgr) {
        DefaultListModel m = (DefaultListModel) d_list.getModel();

        final Object obj = d_list.getSelectedValue();

        //Remember the scroll position
        int ix = d_jsp.getVerticalScrollBar().getValue();

        d_suppressNotify = true;

        m.clear();//Kill old list...
        Collection<? extends ICompElement> mc = dialog.getModelColl(mgr);

        for (final ICompElement th : mc) {
            m.addElement(th);
        }

        d_suppressNotify = false;

        if (ix > -1) {
            //Since we can right-click delete mats/stuff
            // then the sizes could get pinched into lower amounts
            int max = d_jsp.getVerticalScrollBar().getMaximum();

            // Clamp to the new maximum: a value of 300 with a maximum now of 200 becomes 200.
            if (ix > max)
                ix = max;

            d_jsp.getVerticalScrollBar().setValue(ix);
        }


        // The previous selection is matched by equals; otherwise index 0 is selected, which
        // selects nothing on an empty list. Notification is back on at this point, so listeners
        // see the change.
        if (m.contains(obj)) {
            d_list.setSelectedValue(obj, false);
        } //Ensure that SOMETHING is selected
        else {
            d_list.setSelectedIndex(0);
        }
    }//------------------

    public void addListener(ListSelectionListener lsl) {
        d_listeners.add(lsl);
    }

    public void removeListener(Object lsl) {
        // Removes by equals and accepts any object.
        d_listeners.remove(lsl);
    }

    /**
     * Notifies the listeners of the current selection.
     */
    private void valueChanged() {
        final int ix = d_list.getSelectedIndex();
        // Not adjusting, so ManagerDlg does not skip it.
        valueChanged(new ListSelectionEvent(this, ix, ix, false));
    }

    /**
     * Forwards selection changes to the listeners unless notification is suppressed.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (d_suppressNotify == true)
            return;

        for (final ListSelectionListener d_listener : d_listeners)
            d_listener.valueChanged(e);
    }

    public int getNumItems() {
        return d_list.getModel().getSize();
    }

}
