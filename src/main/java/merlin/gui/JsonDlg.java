/*
 * Provides the dialog for managing the model's JSON objects, wiring a JsonPnl editor and three
 * actions (new, delete, override) into the generic ManagerDlg list/editor framework. The
 * constructor builds the action array indexed by the s_*ActionIx constants, and init later hands
 * the data, manager, editor and actions to the base class and can preselect an object. NewAction
 * saves pending edits, creates an object under a write lock via addJson, then refreshes and
 * selects it. validateEditor adds a JSON-level check on top of the base validation, but only when
 * the editor reports a modification.
 */
package merlin.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;

public class JsonDlg extends ManagerDlg<JsonObj, ManagerDlg$IManager<JsonObj>>
{
    private static final long serialVersionUID = 8919101630244346602L;

    /**
     * These indices fix each action's slot in d_actions, and updateActions relies on the same
     * slots to enable or disable each one.
     */
    private static final int s_newActionIx = 0;
    private static final int s_deleteActionIx = 1;
    private static final int s_overrideActionIx = 2;

    final IEditor<JsonObj> d_editor = new JsonPnl();

    ManagerDlg$IManager<JsonObj> d_mgr;

    public JsonDlg(JFrame owner, UnitSystem unitSystem)
    {
        super(owner, Intl.intl("Edit JSON Objects"), JsonObj.class);

        // Add actions.
        Action[] modifyActions = new Action[3];
        modifyActions[s_newActionIx] = new NewAction();
        modifyActions[s_deleteActionIx] = new ManagerDlg$DeleteAction(this);

        // d_overrideAction is inherited, so the override slot reuses the base dialog's action
        // rather than creating one here.
        modifyActions[s_overrideActionIx] = d_overrideAction;

        d_actions = modifyActions;
        updateActions();
    }

    @Override
    protected boolean validateEditor(IEditor<JsonObj> editor, boolean b, boolean nonModal)
    {
        // Only perform extra test if a modification was made.
        boolean isModded = d_editor.isModified();

        if(!super.validateEditor(editor, b, nonModal))
            return false;

        if(isModded)
        {
            // The object checked is the one currently selected in the list; with no selection
            // there is nothing extra to validate.
            JsonObj curObj = getList().getItem(getList().getSelectedIx());
            if(curObj == null)
                return true;

            if(!validateJson(curObj, b, nonModal))
            {
                return false;
            }
        }
        return true;
    }

    /**
     *  Returns false if the object is not valid.
     */
    protected boolean validateJson(JsonObj obj, boolean b, boolean nonModal)
    {
        return true;
    }

    @Override
    public void updateActions()
    {
        updateActionEnabled(s_newActionIx, shouldEnableNew());
        updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
        updateActionEnabled(s_overrideActionIx, shouldEnableOverride());
    }

    public void init(MerlinData data, ManagerDlg$IManager<JsonObj> mgr, JsonObj startObj)
    {
        d_mgr = mgr;

        // d_mgr is assigned first because NewAction later refreshes the list from this same
        // manager.
        super.init(data, d_mgr, d_editor, d_actions);

        updateActions();

        if(startObj != null)
        {
            getList().select(startObj);
        }
    }

    class NewAction extends AbstractAction
    {
        private static final long serialVersionUID = -1115265798423911446L;

        public NewAction()
        {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            if(!preSave())
                return;

            // A one-element array lets the anonymous operation hand its result back; the code
            // after UIHook.run reads it.
            final JsonObj[] newObjs = new JsonObj[1];
            UIHook.run(UIHook.getComponent(event), "JsonDlg.NewAction", new AMerlinOp()
            {
                @Override
                public void run(MerlinApp app, MerlinData md)
                {
                    // The write lock covers the whole add and is released by try-with-resources
                    // even if addJson throws.
                    try(MerlinData.WriteLock lock = md.lockWrite())
                    {
                        newObjs[0] = addJson(md, null);
                    }
                }
            }, 0);

            assert newObjs[0] != null;

            // The list is rebuilt from the manager before selecting, because the new object is not
            // in the list model until then.
            getList().updateModelView(d_mgr);

            getList().select(newObjs[0]);
            // Clearing the modified flag keeps the new object from counting as an edit, so the
            // next validateEditor skips validateJson for it.
            d_editor.getEditorPanel().setModified(false);
            updateActions();
        }

    }

    /**
     * Creates a JSON object, cloned from source when one is given and fresh otherwise, and appends
     * it to data.json as a single undoable step.
     */
    public static JsonObj addJson(MerlinData data, JsonObj source)
    {
        Undo.begin(Intl.intl("New JSON Object"));
        try
        {
            JsonObj newObj;
            if(source != null)
                newObj = source.clone();
            else
                newObj = new JsonObj();
            // Inserting at the current member count appends at the end, e.g. index 3 when three
            // objects exist.
            AddObject.add(data, data.json, data.json.getMembers().size(), new JsonObj[] { newObj });
            return newObj;
        }
        finally
        {
            // Closing the undo group in finally keeps begin/end paired even when the add throws.
            Undo.end(data);
        }
    }
}
