/*
 * Manages movement group templates with a list of OccGroupTypeObj entries, an OccGroupsPanel
 * editor for the chosen entry, and new, rename, delete and override actions. The constructor
 * builds the editor and actions, and init then binds the data and composite manager and hands them
 * to the superclass. Each action update enables the editor only while a list entry is selected. A
 * newly created template is opened by building and initialising a fresh instance of this dialog
 * and showing it modally.
 */
package merlin.gui;

import java.util.Observer;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.EditObjects;
import merlin.actions.NewObject;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

/**
 * An editor for OccGroupTypes. 
 */
public class OccGroupTypesDlg extends ManagerDlg<OccGroupTypeObj, ManagerDlg$IManager<OccGroupTypeObj>> {
    private static final long serialVersionUID = 657604511895633604L;
    
    /**
     * These indices must match the positions of the actions in d_actions; reordering that array
     * without changing them would enable or disable the wrong actions.
     */
    private static final int s_newActionIx = 0;
    private static final int s_renameActionIx = 1;
    private static final int s_deleteActionIx = 2;
    private static final int s_overridesActionIx = 3;
    
    private EditObjects.CompositeManager d_mgr;
    private WrapperEditor d_editor;
    
    public OccGroupTypesDlg(JFrame owner, UnitSystem system) {
        super(owner, Intl.intl("Edit Movement Group Templates"), OccGroupTypeObj.class);
        
        d_editor = new WrapperEditor(new OccGroupsPanel(owner, true));
        
        // create our actions
        String newformat = Intl.intl("New Movement Group Template");
        // The new action wraps a NewObject built from the template collection, its name generator,
        // NewDlg as the naming dialog, a callback that opens the editor, and factories for a blank
        // template or a clone of a chosen base.
        d_actions = new Action[] {
                newAction(new NewActionListener<>(
                    
                    new NewObject<>(OccGroupTypeObj.class,
                            data -> data.occGroupTypes, 
                            data -> data.occGroupTypeNameGen,
                            NewDlg::new,
                            (mgr, obj) -> {
                                // Opens a separate dialog on the main frame rather than reusing
                                // this one, with the newly made object selected.
                                OccGroupTypesDlg dlg = new OccGroupTypesDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                                dlg.doModal();
                            },
                            newformat, 
                            OccGroupTypeObj.PROP_NAME, 
                            OccGroupTypeObj.OccGroupTypeComp.class, 
                            data -> new OccGroupTypeObj(),
                            (data, obj) -> (OccGroupTypeObj)obj.clone(),
                            true))),
                new ManagerDlg.RenameAction(this,
                            OccGroupTypeObj.PROP_NAME, 
                            newformat,
                            (Function<MerlinData, Composite>) data -> data.occGroupTypes),
                new ManagerDlg$DeleteAction(this),
                d_overrideAction
        };
        
        // Sets enabled states before any manager is bound; init repeats this afterwards.
        updateActions();
    }

    /**
     * Must run before the dialog is shown, since the superclass needs the data, manager, editor
     * and actions. With a null toSelect no entry is selected here.
     */
    public void init(MerlinData data, EditObjects.CompositeManager<?> mgr, OccGroupTypeObj toSelect) {
        d_mgr = mgr;
        super.init(data, d_mgr, d_editor, d_actions);
        
        // update our actions
        updateActions();
        
        // select whatever we should have selected
        if (toSelect != null) {
            getList().select(toSelect);
        }
    }
    
    /**
     * The editor is disabled whenever getSelectedIx returns -1, meaning no entry is selected.
     */
    @Override
    public void updateActions() {
        // update our editor
        d_editor.setEnabled(getList().getSelectedIx() > -1);
        
        // update our actions
        updateActionEnabled(s_newActionIx, shouldEnableNew());
        updateActionEnabled(s_renameActionIx, shouldEnableRename());
        updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
        updateActionEnabled(s_overridesActionIx, shouldEnableOverride());
    }
    
    /**
     * Adapts an OccGroupsPanel to the IEditor interface.
     */
    static class WrapperEditor implements IEditor<OccGroupTypeObj> {
        /**
         * The wrapped panel does all the work; each IEditor method forwards to it unchanged.
         */
        private final OccGroupsPanel occGroupsPanel;
        
        public WrapperEditor(OccGroupsPanel _occGroupsPanel) {
            occGroupsPanel = _occGroupsPanel;
        }
        
        @Override
        public void init(OccGroupTypeObj input) {
            occGroupsPanel.init(input);
        }

        @Override
        public boolean isModified() {
            return occGroupsPanel.isModified();
        }

        @Override
        public OccGroupTypeObj commit(OccGroupTypeObj input) {
            // Casts the panel's commit result back to a template.
            return (OccGroupTypeObj)occGroupsPanel.commit(input);
        }

        @Override
        public guiPanel getEditorPanel() {
            return occGroupsPanel.getEditorPanel();
        }

        @Override
        public void addObserver(Observer o) {
            occGroupsPanel.addObserver(o);
        }
        
        @Override
        public void removeObserver(Observer o) {
            occGroupsPanel.removeObserver(o);
        }

        /**
         * Not part of IEditor; updateActions calls it to disable the panel while nothing is
         * selected.
         */
        public void setEnabled(boolean b) {
            occGroupsPanel.setEnabled(b);
        }
    }
}
