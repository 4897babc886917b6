/*
 * Chooses the tree font for a geometry composite, using italic when it is the active floor's
 * working geometry group.
 */
package merlin;

import java.awt.Font;

import merlin.data.GeomComposite;
import merlin.data.MerlinData;

class EntryPointFactory$16 implements EntryPoint$Getter<GeomComposite<?>, Font> {
    @Override
    public Font get(MerlinData data, GeomComposite<?> obj) {
        if (data.floors.getActive().getWorkingGeomGroup() == obj)
            return EntryPointFactory.s_italic;
        // Any other group takes the base font from the superclass's entry point.
        EntryPoint ep = EntryPointFactory.get(GeomComposite.class.getSuperclass());
        return ep.tvEntryPoint.getBaseFont(data, obj);
    }
}
