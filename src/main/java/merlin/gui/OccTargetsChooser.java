/*
 * Offers a SetChooser over the data's occupant targets, limited to OccTarget objects that pass an
 * optional predicate.
 */
package merlin.gui;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.util.Predicates;

/**
 * Chooser for selecting a set of occupant targets.
 * 
 * @see SetChooser
 */
public class OccTargetsChooser extends SetChooser<OccTarget> {
    private static final long serialVersionUID = 1L;
    
    public OccTargetsChooser(MerlinData data) {
        // With no predicate given, every occupant target is offered.
        this(data, Predicates.alwaysTrue());
    }

    public OccTargetsChooser(MerlinData data, Predicate<? super OccTarget> predicate) {
        super(data, Intl.intl("Occupant Targets"), 
              Intl.intl("any"),
              5,
              data.occTargets,
              OccTarget.class,
              predicate);
    }
}
