/*
 * Deletes a material by removing it from data.materials with the flag set to true, and ignores the
 * undo bundle.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.material.Material;

class EntryPointFactory$34 implements EntryPoint$Action<Material, Boolean, Object> {
    @Override
    public Boolean perform(MerlinData data, Material obj, Object deletionUndoBundle) {
        return data.materials.remove(obj, true);
    }
}
