/*
 * Assembles the create-trigger panel from a behavior section, an AttractorLocationPanel for
 * templates and placement, and the action-create section, with separators between them; super
 * receives the attractor and location properties.
 */
package merlin.mv.gui.behaviors;

import merlin.builders.CreateAttractorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.CreateAttractor;

public class NewCreateAttractorPnl extends ANewBehaviorActionPnl<CreateAttractorActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewCreateAttractorPnl(MerlinData data) {
        super(CreateAttractor.PROP_ATTRACTORS, CreateAttractor.PROP_LOCATION);
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new AttractorLocationPanel(data));        
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }
}
