/*
 * Asks for a name and, optionally, an existing object of a given class to base a new one on. The
 * name field starts with the caller's default text fully selected, and the checkbox starts
 * unchecked. getName returns the field text as typed, which may be empty. getBaseObject returns
 * the combo box choice only while the checkbox is ticked and null otherwise, so callers must
 * handle a null base.
 */
package merlin.gui;

import java.awt.Window;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;

/** Dialog for displaying a simple base object combo box */
public class NewDlg<T extends IMerlinObj> extends guiDialog implements INewDlg<T> {
    private static final long serialVersionUID = -5931834330362930648L;
    private final JTextField d_nameFld;
    private final guiCheckBox d_baseObjCheckBox;
    private final MerlinComboBox<T> d_baseCB;

    public NewDlg(Window parent, MerlinData data, String title, String def, Class<T> baseClass) {
        super(parent, title, 9);
        d_nameFld = new JTextField(def);
        d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
        
        d_baseCB = new MerlinComboBox<>(data, baseClass);
        LinkStatus.link(d_baseObjCheckBox, d_baseCB);
        
        GridBagHelper gbh = new GridBagHelper(getDialogPane());
        gbh.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
        gbh.addRow(d_baseObjCheckBox, d_baseCB, 1.0);
        gbh.finalizeRows();
        
        d_baseObjCheckBox.setSelected(false);
        
        
        d_baseObjCheckBox.requestFocusInWindow();
        // select all of the text
        d_nameFld.selectAll();
    }
    @Override
    public String getName() {
        return d_nameFld.getText();
    }
    @SuppressWarnings("unchecked")
    @Override
    public T getBaseObject() {
        // The cast is unchecked because getSelectedItem returns Object.
        return d_baseObjCheckBox.isSelected() ? (T)d_baseCB.getSelectedItem() : null;
    }

}
