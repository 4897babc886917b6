package merlin.gui;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;

/**
 * Combo of Behavior objects; the attractor wait behavior is passed to the superclass as a
 * special value.
 */
public class AttractorBehaviorChooser extends MerlinComboBox<Behavior> {
    private static final long serialVersionUID = 1L;
    public AttractorBehaviorChooser(MerlinData data) {
        super(data, Behavior.class, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
    }
}
