/*
 * Assembles the go-to-exits panel from a behavior section, an ExitsPanel built on the
 * application's current MerlinData, and the action-create section, with separators between them.
 */
package merlin.mv.gui.behaviors;

import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;

public class NewGotoExitsPnl extends ANewBehaviorActionPnl<GotoActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewGotoExitsPnl() {
        super();
        MerlinData data = MerlinApp.getApp().getData();
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new ExitsPanel(data));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
