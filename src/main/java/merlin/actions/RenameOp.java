package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.data.INamed;
import merlin.data.egress.Floor;

/**
 * The Undo / Redo wrapper for Merlin's renaming operations.
 */
class RenameOp implements Undo.UndoOp, Cloneable {
	/*-------------------------------------------------------------------------------------
	 * Private Data
	 *-------------------------------------------------------------------------------------*/

	/** The objects we need to rename */
	private final List<? extends INamed>d_objs;

	/** The original names for the rename operation */
	private final List<String> d_oldNames;

	/** The new names for the objects */
	private final List<String> d_newNames;

	/** Do we re-name from old-to-new, or new-to-old */
	private boolean d_ascend;

	/*-------------------------------------------------------------------------------------
	 * Constructor
	 *-------------------------------------------------------------------------------------*/

	public RenameOp(final List<? extends INamed> objs,
					final List<String> names,
					final boolean b) {
		// The list is kept by reference and shared with reversed clones, so it must not change
		// after construction.
		d_objs = objs;
		d_oldNames = new ArrayList<>(objs.size());

		// Old names are read now, so the op must be built before any renaming. For a Floor the
		// base name is recorded and later restored.
		for (final INamed floor : d_objs) {
			if (floor instanceof Floor f) {
				d_oldNames.add(f.getBaseName());
			} else {
				d_oldNames.add(floor.getName());
			}
		}
		// Must be the same length as objs, or perform() fails with an index error.
		d_newNames = names;
		d_ascend   = b;
	}

	/*-------------------------------------------------------------------------------------
	 * Utility
	 *-------------------------------------------------------------------------------------*/

	/**
	 * internal method to get the reverse operator
	 */
	final Undo.UndoOp getReverseOp() {
		try {
			// A shallow clone shares the object and name lists; only the direction flips.
			final RenameOp ro = (RenameOp)clone();
			ro.d_ascend = !ro.d_ascend;
			return ro;
		} catch (CloneNotSupportedException e) {
			// Not reached in practice, since RenameOp implements Cloneable.
			return null;
		}
	}

	/*-------------------------------------------------------------------------------------
	 * Operator Handler
	 *-------------------------------------------------------------------------------------*/

	@Override
	public Undo.UndoOp perform() {
		// The reverse is taken before renaming, so undo and redo alternate direction.
		final Undo.UndoOp op = getReverseOp();

		int ix;
		if (d_ascend) {
			for (ix = 0; ix < d_objs.size(); ix++) d_objs.get(ix).setName(d_newNames.get(ix));
		} else {
			// Restoring runs in reverse order of the forward rename.
			for (ix = d_objs.size() - 1; ix >= 0; ix--) d_objs.get(ix).setName(d_oldNames.get(ix));
		}

		return op;
	}

	/**
	 * Find out if this is a major operation or not
	 * @return true, since all renames are major level atoms
	 */
	@Override
	public boolean isMajor() {
		return true;
	}
}
