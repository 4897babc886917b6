package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;

/**
 * A specialized collection class that makes locating attractors for occupant easier.
 */
public class AttractorLocator extends RTree<AttractorSim> implements Serializable
{
    private static final long serialVersionUID = -4341995655197193408L;
    
    /**
     * Cached bounds are widened by the distance the creator could cover in this many steps at its
     * current speed.
     */
    private static final double NUM_PREDICT_TIMESTEPS = 20;
    
    /**
     * If more than this share of attractors has left its cached bounds, the whole tree is rebuilt.
     * With 100 attractors the threshold is 63, so 64 moves trigger a full rebuild.
     */
    private final double d_crossoverFactor = 0.63;
    private double d_lastUpdateTime = -Double.MAX_VALUE;
    
    public void insert(AttractorSim attractor, double maxTimeStepSeconds) {
        insert(getFuzzyBounds(attractor, maxTimeStepSeconds), attractor);
    }
    
    public void update(double simTime, double maxTimeStepSeconds) {
        // Repeated calls for the same sim time do nothing. The initial -Double.MAX_VALUE lets the
        // first call run.
        if (simTime == d_lastUpdateTime)
        {
            return;
        }
        d_lastUpdateTime = simTime;
        
        List<AttractorSim> all = new ArrayList<>();
        getAll((attr, cont) -> all.add(attr));
        int crossoverThreshold = (int)(all.size() * d_crossoverFactor);
        Collection<AttractorSim> needsUpdate = getUpdateAttractors(all, crossoverThreshold);
        
        if (needsUpdate.size() > crossoverThreshold) {
            // Clear and do complete reinsert
            clear();
            for (AttractorSim attractor : all) {
                insert(attractor, maxTimeStepSeconds);
            }
        } else {
            for (AttractorSim attr : needsUpdate) {
                // The attractor is removed first, so the tree holds one entry per attractor under
                // its new bounds.
                remove(attr);
                insert(attr, maxTimeStepSeconds);
            }
        }
    }
    
    private Collection<AttractorSim> getUpdateAttractors(Collection<AttractorSim> all, int numThreshold) {
        if (isEmpty()) {
            return all; // All need init update
        }
        List<AttractorSim> needsUpdate = new ArrayList<>(all.size());
        for (AttractorSim attr : all) {
            if (needsUpdate(attr)) {
                needsUpdate.add(attr);
                if (needsUpdate.size() > numThreshold) {
                    // Past the threshold a full rebuild happens anyway, so the rest need not be
                    // checked.
                    break; // We're already over the threshold
                }
            }
        }
        return needsUpdate;
    }
    
    /**
     * Returns if attractor needs to be updated.
     * 
     * @param attr The attractor to test
     * @return true iff attractor's current bounds are not inside its cached bounds or it's not previously cached.
     */
    private boolean needsUpdate(AttractorSim attr) {
        AABox cachedBounds = (AABox) getBounds(attr);
        if (cachedBounds == null) // not in tree
            return true;
        AABox current = attr.getBounds();
        // bounds are fuzzy and derived from attractor bounds, so no need to check anything else
        return (cachedBounds.test(current) != Containment.INSIDE);
    }
    
    public static AABox getFuzzyBounds(AttractorSim attractor, double maxTimeStepSeconds)
    {
        AABox bounds = attractor.getBounds();
        Vector3d vel = attractor.creator == null ?
                new Vector3d() : attractor.creator.getVel();
        // For example, speed 1.5, step 0.1 and 20 steps widen each side by 3. An attractor without
        // a creator gets zero fuzz.
        double fuzz = vel.length() * maxTimeStepSeconds * NUM_PREDICT_TIMESTEPS;
        bounds.set(bounds.getMinX() - fuzz, bounds.getMinY() - fuzz, bounds.getMinZ() - fuzz,
                    bounds.getMaxX() + fuzz, bounds.getMaxY() + fuzz, bounds.getMaxZ() + fuzz);
        return bounds;
    }
}
