/*
 * Names a geometry composite's kind from the branch that contains it, testing the branches in the
 * same order as the icon getter.
 */
package merlin;

import merlin.data.GeomComposite;
import merlin.data.MerlinData;

class EntryPointFactory$18 implements EntryPoint$Getter<GeomComposite<?>, String> {
    @Override
    public String get(MerlinData data, GeomComposite<?> obj) {
        // Scene geometry and floor groups share the label Geometry Group, elevator groups read
        // Elevator Group, and anything else is Group.
        if (data.hierarchy.isDescendent(data.sceneGeom, obj))
            return Intl.intl("Geometry Group");
        if (data.hierarchy.isDescendent(data.floors,obj))
            return Intl.intl("Geometry Group");
        if (data.hierarchy.isDescendent(data.elevators,obj))
            return Intl.intl("Elevator Group");
        return Intl.intl("Group");
    }
}
