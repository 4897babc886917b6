/*
 * Collects a name for a new object of the given type, an optional existing object to base it on,
 * and whether it should become the active scenario. The base object counts only when its check box
 * is ticked, and the box starts unticked.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;

public class NewScenarioDlg<T extends IMerlinObj> extends guiDialog implements INewDlg<T> {
    private static final long serialVersionUID = -5931834330362930648L;

    private final JTextField d_nameFld;
    private final guiCheckBox d_baseObjCheckBox;
    private final MerlinComboBox<T> d_baseCB;
    private final guiCheckBox d_setActiveCB;
    
    public NewScenarioDlg(Window parent, MerlinData md, String title, String defaultName, Class<T> clazz) {
        super(parent, title, 9);
        
        d_nameFld = new JTextField(defaultName);
        
        d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
        d_baseCB = new MerlinComboBox<T>(md, clazz);
        d_setActiveCB = new guiCheckBox(Intl.intl("Set as active scenario."));
        
        // Ties the base-object combo box to the check box beside it.
        LinkStatus.link(d_baseObjCheckBox, new Component[] { d_baseCB });
        
        GridBagHelper helper = new GridBagHelper(getDialogPane());
        
        helper.addRow(new Object[] {
            Intl.intl("Name:"),
            d_nameFld,
            1.0
        });
        helper.addRow(new Object[] {
            d_baseObjCheckBox,
            d_baseCB,
            1.0
        });
        helper.addRow(new Object[] {
            d_setActiveCB,
            2
        });
        
        helper.finalizeRows();
        
        // Starting unchecked means getBaseObject returns null unless the user ticks the box.
        d_baseObjCheckBox.setSelected(false);
        d_baseObjCheckBox.requestFocusInWindow();
        // Selecting the default name lets the first keystroke replace it.
        d_nameFld.selectAll();
    }
    
    @Override
    public String getName() {
        return d_nameFld.getText();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public T getBaseObject() {
        // The unchecked cast relies on the combo box having been built for clazz; an unticked box
        // gives null whatever item is shown.
        return d_baseObjCheckBox.isSelected() ? (T)d_baseCB.getSelectedItem() : null;
    }
    
    public boolean setActive() {
        return d_setActiveCB.isSelected();
    }
}
