/*
 * Builds the panel for an assisted-evacuation action from a behavior section, a TeamsPanel and a
 * create section. activate finds the TeamsPanel and opens its team chooser, then creates the
 * action if the edit returns true or cancels it otherwise.
 */
package merlin.mv.gui.behaviors;

import java.util.Optional;

import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.MerlinData;

/**
 * Configures an occupant's behavior to wait for assistance
 */
public class NewWaitForAssistancePnl
        extends ANewBehaviorActionPnl<AssistedEvacActionBuilder> {

    private static final long serialVersionUID = 1L;

    public NewWaitForAssistancePnl() {

        final MerlinData data = MerlinApp.getApp().getData();

        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new TeamsPanel(data));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate() {

        /* Assisted evacuation teams */
        final Optional<TeamsPanel> comp = getComponent(TeamsPanel.class);
        // The constructor always adds a TeamsPanel, so the assert expects to find one. Without
        // assertions enabled, a missing panel leads to neither create nor cancel.
        assert comp.isPresent();
        if (comp.isPresent()) {

            final TeamsPanel pnl = comp.get();
            // d_chooser is reached directly because TeamsPanel leaves the field package-visible.
            if (pnl.d_chooser.edit()) {
                create();

            } else {
                cancel();
            }
        }
    }
}
