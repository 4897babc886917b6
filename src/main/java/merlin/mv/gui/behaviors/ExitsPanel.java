/*
 * Chooses the exits a GotoActionBuilder targets. Value changes from the ExitChooser go through the
 * update command. updateFromProps and updateToProps move the exit set between the builder and the
 * chooser, and a true "edit" property commits this panel to the props.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.ExitChooser;

import thunderheadeng.gui.GridBagHelper;

/**
 * Panel for selection of possible exits.
 */
class ExitsPanel extends APropEditPanel<GotoActionBuilder> {
    private static final long serialVersionUID = 1L;
    private final ExitChooser d_chooser;

    public ExitsPanel(MerlinData data) {
        super(GotoActionBuilder.DEST_CHANGED);
        d_chooser = new ExitChooser(data);
        d_chooser.addValueListener((e) -> getUpdateToCommand().updateProp(d_chooser, true));
        d_chooser.setButtonLabel(1, NewGotoExitsPnl.CREATE);
        d_chooser.setButtonLabel(8, NewGotoExitsPnl.GO_BACK);
        new GridBagHelper(this).addRow(Intl.intl("Exits:"), d_chooser);
        d_chooser.addPropertyChangeListener("edit", (e) -> {
            // Only a true edit value triggers the commit; a false one is ignored.
            if((Boolean)e.getNewValue())
                props().commit(this);
        });
    }

    @Override protected void updateFromProps(GotoActionBuilder props) {
        d_chooser.setObjs(props.getExits());
    }
    
    @Override protected void updateToProps(GotoActionBuilder props) {
        props.setExitsDest(d_chooser.getExits());
    }
}
