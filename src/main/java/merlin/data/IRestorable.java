package merlin.data;

import java.io.Serializable;

/**
 * An object whose state can be captured in a memento and restored from it later (used by undo).
 *
 * @param <DomainT> the domain the object belongs to
 */
public interface IRestorable<DomainT> extends Serializable {

	/** Returns a memento holding the current state of this object. */
	Object getRestoreObj();

	/** Restores the state of this object from a memento returned by {@link #getRestoreObj()}. */
	void restoreFrom(Object other);
}
