/*
 * Maps each serialized Type constant to the ElevatorType constant with the same ordinal.
 */
package merlin.legacy.v0159.inferno.elevator;

import common.data.ElevatorType;

import java.io.ObjectStreamException;

public interface IElevator {
	enum Type {
		EVAC, SCAN;

		@SuppressWarnings("unused")
		public Object readResolve() throws ObjectStreamException {
			return ElevatorType.values()[ordinal()];
		}
	}
}
