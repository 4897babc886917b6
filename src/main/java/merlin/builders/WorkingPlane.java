/*
 * Keeps the Z of the drawing plane. It starts from the active floor's working Z, or 0 in the
 * geometry length unit when no floor is active. It listens to model events and resets to the
 * floor's Z when the active floor switches or changes. setZLoc ignores null and equal values, so
 * observers hear only real changes.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theObservable;

/**
 * The horizontal plane new geometry is drawn on, shared by the drawing tools. It starts at the
 * active floor's working Z and goes back to it whenever the active floor changes or is moved; in
 * between a tool may set another Z. Observers are told of every change.
 */
public class WorkingPlane extends theObservable implements IEventObserver
{
    private final MerlinData d_data;
    private UnitDouble d_z;

    public WorkingPlane(MerlinData data)
    {
        d_data = data;
        d_z = getFloorZ();
        // Registering here ties the plane to the model's events from construction on.
        data.getEvents().addObserver(this);
    }

    private UnitDouble getFloorZ()
    {
        final Floor active = d_data.activeFloor();
        // With no active floor the plane sits at 0 in Geometry.LENGTH_UNIT.
        return active != null ? active.getWorkingZ() : new UnitDouble(0.0, merlin.geom.Geometry.LENGTH_UNIT);
    }

    public UnitDouble getZLoc()
    {
        return d_z;
    }

    public void setZLoc(UnitDouble z)
    {
        // Null and equal values are ignored, so a floor event that leaves Z the same fires
        // nothing.
        if (z == null || z.equals(d_z)) return;
        d_z = z;
        setChanged();
        tryFireNotification();
    }

    @Override
    public void update(Events events)
    {
        // A switch of active floor, or any change to the current one, resets Z and discards any Z
        // a tool had set.
        if (events.getEvents(FloorComposite.class).hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)
                || events.isChanged(d_data.activeFloor()))
        {
            setZLoc(getFloorZ());
        }
    }
}
