/*
 * Builds the panel for a wait action whose delay is a distributed value shown in a compact editor.
 * updateFromProps copies the builder's wait time into the editor, and updateToProps writes the
 * editor's value back. activate opens the editor's own edit and calls create if the user confirms
 * it, or cancel if not.
 */
package merlin.mv.gui.behaviors;

import merlin.builders.WaitActionBuilder;
import merlin.data.egress.scripting.Wait;
import merlin.gui.stat.CompactDistributedValPnl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.stat.IDistributedVal;

public class NewWaitActionPnl
        extends ANewBehaviorActionPnl<WaitActionBuilder> {

    private static final long serialVersionUID = 1L;

    private final CompactDistributedValPnl d_delayEditor;

    public NewWaitActionPnl() {

        super(WaitActionBuilder.WAIT_TIME_CHANGED);

        d_delayEditor = new CompactDistributedValPnl(
                Wait.TIME.getNameWithColon(), 1);
        // Button 1 of the delay editor is labelled CREATE, so confirming the delay edit is the
        // step that creates the action in activate.
        d_delayEditor.setButtonLabel(1, CREATE);

        addDefaultListener(d_delayEditor);

        // The delay editor goes on its own panel, which is added between the behavior section and
        // the create section.
        final guiPanel pnl = new guiPanel();

        final GridBagHelper helper = new GridBagHelper(pnl, false);
        helper.addRow(Wait.TIME.getNameWithColon(), d_delayEditor, 1.0, 0);
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(pnl);
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    protected void updateFromProps(final WaitActionBuilder p_props) {

        d_delayEditor.setValue(p_props.getWaitTime());
    }

    @Override
    protected void updateToProps(final WaitActionBuilder p_props) {

        // The editor's value is cast to IDistributedVal before it is stored in the builder.
        p_props.setWaitTime((IDistributedVal) d_delayEditor.getValue());
    }

    @Override
    public void activate() {

        if (d_delayEditor.editValue()) {
            create();

        } else {
            cancel();
        }
    }

}
