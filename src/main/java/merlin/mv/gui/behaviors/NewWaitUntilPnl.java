/*
 * Builds the panel for a wait-until action whose time source is edited by a WaitUntilSrcPnl.
 * updateFromProps loads the builder's wait source into the editor, and updateToProps stores the
 * editor's value back. activate runs the editor's edit and then calls create or cancel depending
 * on whether it was confirmed.
 */
package merlin.mv.gui.behaviors;

import merlin.builders.WaitUntilActionBuilder;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

public class NewWaitUntilPnl
        extends ANewBehaviorActionPnl<WaitUntilActionBuilder> {

    private static final long serialVersionUID = 1L;

    private final WaitUntilSrcPnl d_waitEditor;

    public NewWaitUntilPnl() {

        super(WaitUntilActionBuilder.TRIGGER_TIME_CHANGED);

        // The editor is given the TIME_SOURCE display name, and its row is labelled with the name
        // followed by a colon.
        d_waitEditor = new WaitUntilSrcPnl(WaitUntil.TIME_SOURCE.getDisplayName());
        // Button 1 is labelled CREATE, so confirming this edit in activate creates the action.
        d_waitEditor.setButtonLabel(1, CREATE);

        addDefaultListener(d_waitEditor);

        final guiPanel pnl = new guiPanel();
        final GridBagHelper helper = new GridBagHelper(pnl, false);
        helper.addRow(WaitUntil.TIME_SOURCE.getNameWithColon(), d_waitEditor, 1.0, 0);

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(pnl);
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    protected void updateFromProps(final WaitUntilActionBuilder p_props) {

        d_waitEditor.setValue(p_props.getWaitSrc());
    }

    @Override
    protected void updateToProps(final WaitUntilActionBuilder p_props) {

        // The editor's value is cast to IWaitUntilSrc before it goes to the builder.
        p_props.setWaitSrc((IWaitUntilSrc) d_waitEditor.getValue());
    }

    @Override
    public void activate() {

        if (d_waitEditor.editValue()) {
            create();

        } else {
            cancel();
        }
    }

}
