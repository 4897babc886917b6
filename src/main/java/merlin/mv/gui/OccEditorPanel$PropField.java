/*
 * Ties one profile property to an override checkbox and an editor component, and creates the
 * connections that bind them to the selection. LinkStatus links the checkbox to the component.
 * newIsLocalConn binds the checkbox through IsLocalProp, and newConn builds the value connection.
 * connect adds both connections live to a panel, checkbox first, while AdvancedDlg creates
 * non-live ones and commits them itself.
 */
package merlin.mv.gui;

import java.awt.Component;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IProfileProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.value.IValEditor;

class OccEditorPanel$PropField<OccT, ProfT, CompT extends Component> {
    public final IProfileProp<OccT, ProfT> prop;
    public final guiUtil.ScenarioComp<guiMultiStateCheckBox> localCB;
    public final CompT comp;
    /**
     * Null when the first constructor was given a component that is not an IValEditor; connections
     * made by editorConn need it to be set.
     */
    public final IValEditor<OccT> editor;
    public final OccEditorPanel$INewConnection<OccT, ProfT, CompT> newConn;

    public OccEditorPanel$PropField(SelectionEditorPanel$EditorPanel editor, IProfileProp<OccT, ProfT> prop,
                                    OccEditorPanel$INewConnection<OccT, ProfT, CompT> newConn, CompT field, String title, String tt) {
        // Uses the component as the value editor when it is one, so a field can be built from
        // either a plain component or an editor.
        this(editor, prop, field instanceof IValEditor ? (IValEditor<OccT>) field : null, newConn, field, title, tt);
    }

    public OccEditorPanel$PropField(SelectionEditorPanel$EditorPanel editor, IProfileProp<OccT, ProfT> prop, IValEditor<OccT> valEditor,
                                    OccEditorPanel$INewConnection<OccT, ProfT, CompT> newConn, String title, String tt) {
        // The component is taken from the editor itself, so valEditor must not be null.
        this(editor, prop, valEditor, newConn, (CompT) valEditor.getComponent(), title, tt);
    }

    private OccEditorPanel$PropField(SelectionEditorPanel$EditorPanel editor, IProfileProp<OccT, ProfT> prop, IValEditor<OccT> valEditor,
                                     OccEditorPanel$INewConnection<OccT, ProfT, CompT> newConn, CompT fieldComp, String title, String tt) {
        this.prop = prop;
        // The checkbox label is the title formatted with a trailing colon, and the checkbox starts
        // unselected.
        localCB = OccEditorPanel.newOverrideCheckbox(editor, String.format(Intl.intl("%s:"), title), tt, false,
                EgressAgent.asAgentProfProp(prop));
        comp = fieldComp;
        this.editor = valEditor;

        LinkStatus.link(localCB.comp, comp);
        this.newConn = newConn;
    }

    public SelectionEditorPanel$BoolPropConnection newIsLocalConn(boolean live) {
        SelectionEditorPanel$BoolPropConnection conn = new SelectionEditorPanel$BoolPropConnection(new OccEditorPanel$IsLocalProp<>(prop), localCB.comp);
        conn.setLive(live);
        return conn;
    }

    public void connect(SelectionEditorPanel$EditorPanel pnl) {
        // The is-local connection is added first, so it comes before the value connection in the
        // panel's list.
        pnl.addConnection(newIsLocalConn(true));
        pnl.addConnection(newConn.create(this, true));
    }
}
