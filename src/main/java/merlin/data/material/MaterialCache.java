/*
 * Deduplicates materials during import by keying each one on the hashable form that
 * makeImagesHashable returns. The constructor seeds the map from the model's materials; add then
 * returns the known match or keeps the new one, and getAddedMaterials reports only the new ones.
 */
package merlin.data.material;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reuses equal materials while importing: a material equal (by name, size and attributes, with
 * images compared by content) to one already known is replaced by the known one.
 */
public class MaterialCache {
    private final Map<HashMaterial, Material> d_materials = new HashMap<>();
    /** Materials registered by add that matched none already known, in the order they came. */
    private final List<Material> d_added = new ArrayList<>();

    /**
     * @param existing materials already in the model, which new materials are matched against
     */
    public MaterialCache(Collection<Material> existing) {
        for (Material m : existing) {
            // putIfAbsent keeps the first of several equal existing materials, so later matches
            // always return that one.
            d_materials.putIfAbsent(m.makeImagesHashable(), m);
        }
    }

    /**
     * Returns the known material equal to mat, or registers and returns mat if there is none.
     */
    public synchronized Material add(Material mat) {
        return d_materials.computeIfAbsent(mat.makeImagesHashable(), k -> {
            d_added.add(mat);
            return mat;
        });
    }

    /**
     * The materials that add registered because no equal one was known, in the order they were added.
     */
    public synchronized Collection<Material> getAddedMaterials() {
        // A copy taken under the lock, so adds made after this call don't show up in the returned
        // list.
        return Collections.unmodifiableList(new ArrayList<>(d_added));
    }
}
