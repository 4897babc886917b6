/*
 * Uses the 3D imported-geometry icon when getNumPrims(1) reports at least one primitive, and the
 * 2D icon otherwise, including when the count is zero.
 */
package merlin;

import java.util.function.Consumer;

import javax.swing.Icon;

import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

class EntryPointFactory$27 implements EntryPoint$AsyncGetter<ImportedGeom, Icon> {
    @Override
    public Icon get(MerlinData data, ImportedGeom obj, Consumer<Icon> callback) {
        if (obj.getGeom().getNumPrims(1/*3D*/) > 0)
            return EntryPointFactory.importedGeometry3DIcon;
        return EntryPointFactory.importedGeometry2DIcon;
    }
}
