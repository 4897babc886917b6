/*
 * Shows a modal dialog that asks for a parent group node and a name for a new group node beneath
 * it. The parent list is a NodeComboBox whose model is built from the caller's roots, type and
 * filter, with the roots themselves selectable. Picking a parent refills the name field with that
 * parent's suggested new group name, so the caller's default name lasts only until the selection
 * changes. Callers read getParentGroup and getNewGroupName once the dialog validates.
 */
package merlin.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewGroupDlg<T extends Composite> extends guiDialog {
    private static final long serialVersionUID = 8366577330919384316L;
    
    /**
     * Used only to build the combo box model, which regenerates its list from this data.
     */
    private MerlinData d_mediator;
    private NodeComboBox<T> d_group;
    private guiTextField d_newGroupFld;
    
    public NewGroupDlg(JFrame parent, 
                       MerlinData data,                 // mediator
                       Collection<? extends T> groups,  // roots for our combo box
                       T defaultGroup,                  // default group node selected (defaults to index 0)
                       Class<T> clazz,                   // type to filter by in combo box
                       Predicate<? super T> filter,     // filter for combo box
                       String defaultNewGroupName) {    // default new group name
        
        super(parent, Intl.intl("Create Group Node"), 9);
        
        d_mediator = data;
        // Created before the combo box listener is attached, because that listener writes into
        // this field.
        d_newGroupFld = new guiTextField(defaultNewGroupName);
        
        // if we have no default group node, go ahead and grab a selected group
        if (defaultGroup == null) {
            // Falls back to the first node of the requested type returned from the current
            // selection; if none is returned, the default stays null.
            Collection<T> selected = data.selection.getSelectedWithChildren(clazz);
            if (selected.isEmpty() == false) {
                defaultGroup = selected.iterator().next();
            }
        }
        
        NodeComboModel<T> newGroupModel = new NodeComboModel<T>(d_mediator, clazz, new NodeComboModel.RootFinder<T>() {
            @Override
            public Collection<? extends T> getRoots(MerlinData data) {
                return groups;
            }

            @Override
            public boolean includeRoot() {
                // Returning true lists each given root at depth 0, so a root itself can be chosen
                // as the parent.
                return true;
            }
            
            @Override
            public Predicate<? super T> getFilter(MerlinData data) {
                return filter;
            }
        });
        
        d_group = new NodeComboBox<T>(newGroupModel);
        d_group.addActionListener((e) -> {
            T selected = d_group.getSelectedNode();
            if (selected != null) {
                d_newGroupFld.setText(selected.getNewGroupName());
            }
        });
        
        // The model's setSelectedNode ignores a node that is not in the list, so the earlier
        // selection can remain while the name field still takes the default group's suggested
        // name.
        if (defaultGroup != null) {
            d_group.setSelectedNode(defaultGroup);
            d_newGroupFld.setText(defaultGroup.getNewGroupName());
        }
        
        guiPanel p = getDialogPane();
        p.setLayout(new GridBagLayout());
        
        int y=0;
        GridBagUtil.add(p, new guiLabel(Intl.intl("Parent Group Node") + ":"), 0, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(p, d_group,                                           1, y, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
        y++;
        GridBagUtil.add(p, new guiLabel(Intl.intl("Group Node Name") + ":"),     0, y, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(p, d_newGroupFld,                                        1, y, 1, 1, 6, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
    }
    
    /**
     * Null when the combo box list has no items.
     */
    public T getParentGroup() {
        return d_group.getSelectedNode();
    }
    
    public String getNewGroupName() {
        return d_newGroupFld.getText();
    }
    
    @Override
    public boolean validateData(boolean showerrors, boolean saving) {
        if (super.validateData(showerrors, saving) == false) {
            return false;
        }
        
        // Only the exact empty string is rejected; returning false keeps the dialog open after the
        // message.
        if (getNewGroupName().equals("")) {
            showMessageBox(Intl.intl("Error: Please enter a name for the group node."));
            requestFocusHack();
            
            return false;
        }
        
        return true;
    }
}
