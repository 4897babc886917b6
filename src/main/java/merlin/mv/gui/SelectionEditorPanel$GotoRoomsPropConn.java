/*
 * Binds the rooms property of GotoRooms scripting objects to a room chooser. It also narrows the
 * rooms the chooser offers to those accepted by every selected GotoRooms filter.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.function.Predicate;

import merlin.data.ICompElement;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoRooms;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Predicates;

class SelectionEditorPanel$GotoRoomsPropConn extends SelectionEditorPanel$SetPropConnection<IEgressOccupiable> {
    public SelectionEditorPanel$GotoRoomsPropConn(RoomChooser roomChooser) {
        super(GotoRooms.PROP_ROOMS, roomChooser);
    }

    @Override
    public void initFromProp(Object control, Collection<? extends ICompElement> objs, SetChooser<IEgressOccupiable> c) {
        super.initFromProp(control, objs, c);
        // Starting from an always-true predicate means a selection with no GotoRooms leaves the
        // chooser unfiltered. Each filter is ANDed in, so a room must pass all of them.
        Predicate<IEgressOccupiable> pred = Predicates.alwaysTrue();
        for (GotoRooms gr : MerlinUtil.flatten(objs, GotoRooms.class)) {
            Predicate<? super IEgressOccupiable> grPred = gr.getFilter();
            pred = Predicates.and(pred, grPred);
        }
        c.setFilter(pred);
        // The any-allowed flag is derived from the combined predicate, not from any single filter.
        c.setAnyAllowed(GotoRooms.getAnyAllowed(pred));
    }
}
