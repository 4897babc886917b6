package merlin.mv.gui;

import java.awt.EventQueue;
import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Kind of the heart of this overly-convoluted panel. 
 * Don't update objects/fields during enumeration. Wait till the enumeration finishes, then stuff it in. */
class SelectionEditorPanel$RoomInfoSect$PropUpdater implements Runnable {
    /** @param sect panel whose fields receive the results
     * @param data objects to inspect for properties. Can handle Composites as they're encountered,
     * so don't need to run through {@link MerlinUtil#flattenComposites(Collection)} first if you don't want to */
    public SelectionEditorPanel$RoomInfoSect$PropUpdater(final SelectionEditorPanel$RoomInfoSect sect,
            final Collection<ICompElement> data) {
        d_sect = sect;
        d_elements = data;
    }

    @Override
    public void run() {
        // Runs on its own worker thread, started by Updater. Model reads are made under the read
        // lock, and the Swing fields are only written later on the event thread.
        try (final MerlinData.ReadLock lock = MerlinApp.getAppData().lockRead()) {
            final UnitSystem uSys = MerlinApp.getApp().getUnitSystem();
            final Unit areaUnit = uSys.getUnit(4);
            // Returns null only if this thread was superseded during the loop. The check below
            // then returns before area is used.
            final UnitDouble area = d_sect.accumulateUD(IEgressOccupiable.AREA, d_elements, areaUnit);
            // Returns 0 if superseded, which is then thrown away by the check below.
            final int occCount = d_sect.accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);
                // in case any new enumertions were launched in the meantime
            if (d_sect.d_lastUpdaterThread != Thread.currentThread()) { return; }
            final UnitDouble density = new UnitDouble(
                    occCount/area.getValue(areaUnit), uSys.getUnit(3));
            // Swing components must be changed on the event dispatch thread. The values are final
            // locals, so the lambda can capture them after the lock closes.
            EventQueue.invokeLater(() -> {
                d_sect.d_fldArea.setValue(area);
                d_sect.d_fldOccs.setValue(occCount);
                d_sect.d_fldDens.setValue(density);
            });
        }
    }
    
    private final Collection<ICompElement> d_elements;
    final SelectionEditorPanel$RoomInfoSect d_sect;
}
