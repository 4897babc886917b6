/*
 * Chooses a floor's tree font from two independent flags: bold marks the active floor, and italic
 * marks the active floor's working geometry group.
 */
package merlin;

import java.awt.Font;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

class EntryPointFactory$21 implements EntryPoint$Getter<Floor, Font> {
    @Override
    public Font get(MerlinData data, Floor obj) {
        boolean activeFloor = data.floors.getActive() == obj;
        // data.floors.getActive() is dereferenced here, so an active floor must exist before this
        // getter runs.
        boolean workingGeometryGroup = data.floors.getActive().getWorkingGeomGroup() == obj;
        // Both flags set gives bold italic, so a floor that is both active and the working group
        // shows both styles.
        if (activeFloor && workingGeometryGroup)
            return EntryPointFactory.s_italicBold;
        else if (activeFloor)
            return EntryPointFactory.s_bold;
        else if (workingGeometryGroup)
            return EntryPointFactory.s_italic;
        // With neither flag set, the font comes from the superclass entry point's getFont.
        EntryPoint ep = EntryPointFactory.get(Floor.class.getSuperclass());
        return ep.tvEntryPoint.getFont(data, obj);
    }
}
