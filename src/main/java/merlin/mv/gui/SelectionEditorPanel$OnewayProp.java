/*
 * Sets the one-way travel direction, and when the direction becomes ALL it also resets moving
 * walkways among the affected corridors to the default speed modifier. Each reset is wrapped in an
 * undo entry.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.util.MerlinUtil;

/**
 * Special Prop that removes the SpeedModifier of any movingwalkway when the one-way direction is set to ALL.
 */
class SelectionEditorPanel$OnewayProp extends CompElementActions.DefProp<EgressDoorDir> {
    public SelectionEditorPanel$OnewayProp() {
        super(IEgressConnector.TRAVEL_DIR);
    }
    
    @Override
    public void set(MerlinData md, Collection<? extends ICompElement> objs, EgressDoorDir t) {
        // The direction is stored first, so the speed modifier check below runs only after the new
        // direction has been set.
        super.set(md, objs, t);
        if (t == EgressDoorDir.ALL) {
            // The selection is flattened to corridors, so only corridors are checked for a
            // moving-walkway modifier.
            Collection<EgressCorridor> corrs = MerlinUtil.flatten(objs, EgressCorridor.class);
            List<EgressCorridor> moving = new ArrayList<>();
            for (EgressCorridor corr : corrs) {
                if (corr.getSpeedModifier().isMovingWalkway()) moving.add(corr);
            }
            
            if (!moving.isEmpty()) {
                SpeedModifier smNew = SpeedModifier.DEFAULT;
                // The undo entry is recorded before setProperty, so it captures the walkway
                // modifiers still in place; swapping the order would save the defaults instead.
                Undo.insertUndoEntry_propRestore(md, moving, IEgressOccupiable.SPEED_MODIFIER);
                
                Composite.setProperty(IEgressOccupiable.SPEED_MODIFIER, smNew, moving);
            }
        }
    }
}
