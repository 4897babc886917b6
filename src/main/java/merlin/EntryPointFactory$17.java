/*
 * Picks a tree icon for a geometry composite from the branch that holds it, and returns it at once
 * without ever using the callback.
 */
package merlin;

import java.util.function.Consumer;

import javax.swing.Icon;

import merlin.data.GeomComposite;
import merlin.data.MerlinData;

class EntryPointFactory$17 implements EntryPoint$AsyncGetter<GeomComposite<?>, Icon> {
    @Override
    public Icon get(MerlinData data, GeomComposite<?> obj, Consumer<Icon> callback) {
        // Checks run in the order scene geometry, floors, elevators, so the first match decides;
        // an object under none of them gets the blank icon.
        if (data.hierarchy.isDescendent(data.sceneGeom, obj))
            return EntryPointFactory.importedGeometryGroupIcon;
        if (data.hierarchy.isDescendent(data.floors, obj))
            return EntryPointFactory.floorGroupIcon;
        if (data.hierarchy.isDescendent(data.elevators, obj))
            return EntryPointFactory.elevatorIcon;
        return EntryPointFactory.blankIcon;
    }
}
