/*
 * Builds a CreateAttractor action from a set of attractors and a location mode; FIXED_LOCATION
 * mode also needs a room, a room normal and a point, and the location must have been finalized.
 * Each setter returns early when nothing changes or the lock is not obtained, otherwise it stores
 * the new state and fires LOCATION_CHANGED and/or VALIDITY between pause and resume before
 * releasing the lock.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.CreateAttractor.LocationMode;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitPoint3D;

public class CreateAttractorActionBuilder extends ABehaviorActionBuilder {
    
    public static final Object LOCATION_CHANGED = "CreateAttractorActionBuilder.LOCATION_CHANGED";
    
    private Set<Attractor> d_attractors;
    private CreateAttractor.LocationMode d_locationMode;
    private IEgressOccupiable d_room;
    private Vector3d d_roomNormal;
    private UnitPoint3D d_loc;
    /**
     * Set by finalizeLoc and cleared by setLocationMode; setFixedLoc leaves it as is.
     */
    private boolean d_locFinalized;
    
    public CreateAttractorActionBuilder(MerlinData data) {
        super(data);
        // Starts with no attractors, so a new builder is invalid until some are set.
        d_attractors = Collections.emptySet();
        d_locationMode = CreateAttractor.LocationMode.FOLLOW_OCC;
    }
    
    public Set<Attractor> getAttractors() { return d_attractors; }
    
    public void setAttractors(Set<Attractor> attractors) {
        // Equality is checked before locking, so an equal set fires no events; a null argument
        // throws here.
        if (attractors.equals(d_attractors)) return;
        if (!lock()) return;
        
        d_attractors = attractors;     
        pause();
        firePropChanged(VALIDITY);
        resume();
        release();
    }
    
    public CreateAttractor.LocationMode getLocationMode() { return d_locationMode; }
    
    public void setLocationMode(CreateAttractor.LocationMode mode) {
        if (d_locationMode == mode) return;
        if (!lock()) return;
        
        d_locationMode = mode;     
        // Changing the mode always requires the location to be finalized again.
        d_locFinalized = false;
        pause();
        firePropChanged(LOCATION_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }
    
    public boolean isLocFinalized() { return d_locFinalized; }
    
    public void finalizeLoc() {
        if (d_locFinalized) return;
        
        if (!lock()) return;
        
        d_locFinalized = true;
        pause();
        firePropChanged(LOCATION_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }
    
    public UnitPoint3D getFixedLoc() { return d_loc; }
    public Vector3d getFixedRoomNormal() { return d_roomNormal; }
    public IEgressOccupiable getFixedRoom() { return d_room; }
    public void setFixedLoc(IEgressOccupiable room, Vector3d normal, UnitPoint3D loc) {
        // The room is compared by identity, the point and normal by equals; a null loc throws
        // here.
        if (room == d_room && loc.equals(d_loc) && normal.equals(d_roomNormal)) return;
        
        if (!lock()) return;
        
        d_room = room;
        d_loc = loc;
        d_roomNormal = normal;     
        pause();
        firePropChanged(LOCATION_CHANGED);
        firePropChanged(VALIDITY);
        resume();
        release();
    }
    
    @Override
    public boolean isValid() {
        if (d_attractors.isEmpty()) return false;
        
        if (d_locationMode == LocationMode.FIXED_LOCATION) {
            // Example: a fixed mode with room, normal and point set but not finalized is still
            // invalid.
            return d_locFinalized && d_room != null && d_roomNormal != null && d_loc != null;
        } else {
            return true;
        }
    }

    @Override
    protected IBehaviorAction create(MerlinData data) {
        if (d_locationMode == LocationMode.FIXED_LOCATION) {
            // The fixed point is converted to a Point3d in the geometry length unit; other modes
            // pass no location at all.
            return new CreateAttractor(d_attractors, d_locationMode, d_loc.getPoint3dValue(Geometry.LENGTH_UNIT), d_room, d_roomNormal);
        } else {
            return new CreateAttractor(d_attractors, d_locationMode, null, null, null);
        }
    }

    @Override
    protected void reset() {
        d_attractors = Collections.emptySet();
        d_locationMode = LocationMode.FOLLOW_OCC;
        d_room = null;
        d_roomNormal = null;
        d_loc = null;
    }

    @Override
    protected String getName(MerlinData data) {
        // Name and mustBeLast both build a throwaway action from the current state.
        return create(data).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData data) {
        return create(data).mustBeLast();
    }
    
}
