/*
 * Changes a floor's working geometry group as an undoable operation.
 */
package merlin.actions;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

public class SetWorkingGroup {
	public static void setWorkingGroup(MerlinData data, Floor floor, GeomComposite<ICompElement> newWorkingGroup){
		// The old group is read before perform runs, and the op that perform returns is the one
		// stored for undo.
		Undo.insertEntry(data, new ChangeWorkingGroupOp(
				floor,
				floor.getWorkingGeomGroup(),
				newWorkingGroup
				).perform());
	}

	static class ChangeWorkingGroupOp implements Undo.UndoOp {
		private final Floor floor;
		private final GeomComposite<ICompElement> oldGroup;
		private final GeomComposite<ICompElement> newGroup;

		public ChangeWorkingGroupOp(Floor floor, GeomComposite<ICompElement> oldGroup,
				GeomComposite<ICompElement> newGroup) {
			super();
			this.floor = floor;
			this.oldGroup = oldGroup;
			this.newGroup = newGroup;
		}

		@Override
		public Undo.UndoOp perform() {
			floor.setWorkingGeomGroup(newGroup);
			return new ChangeWorkingGroupOp(floor, newGroup, oldGroup);
		}

		@Override
		public boolean isMajor() {
			return true;
		}
	}
}
