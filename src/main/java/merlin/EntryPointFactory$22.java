/*
 * Forbids deleting the floor returned by activeFloor() and reports why as an Exception; any other
 * floor yields null, meaning it may be deleted.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

class EntryPointFactory$22 implements EntryPoint$Getter<Floor, Exception> {
    @Override
    public Exception get(MerlinData data, Floor obj) {
        if (obj == data.activeFloor())
            return new Exception(Intl.intl("The active floor cannot be deleted."));
        return null;
    }
}
