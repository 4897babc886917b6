package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.theUtil;

/**
 * Info about an occ's seek - basically what a steering behavior calculates every tick.
 *
 */
public class SeekInfo
{
    // PUBLIC VARIABLES
    
    public final IParametric3D seekCurve;
    /**
     * May be null. isNoProgressDir then treats any non-null direction as making progress.
     */
    public final Vector3d seekDir;
    /** Transient filter to be passed to the planner's path generator */
    public final Predicate<PathChange> transientPathFilter;
    public final boolean seeking;
    
    // CONSTRUCTORS
    public SeekInfo(SeekCurve seekCurve, Vector3d seekDir, boolean seeking)
    {
        this(seekCurve.curve, seekDir, seekCurve.transientPathFilter, seeking);
    }

    public SeekInfo(IParametric3D seekCurve, Vector3d seekDir, Predicate<PathChange> transientPathFilter,
                    boolean seeking)
    {
        super();
        this.seekCurve = seekCurve;
        this.seekDir = seekDir;
        this.transientPathFilter = transientPathFilter;
        this.seeking = seeking;
    }

    /**
     * True for a null direction, or when the direction's dot product with seekDir counts as
     * negative under theUtil.lt0 with tolerance 1e-6.
     */
    public boolean isNoProgressDir(Vector3d desiredDir) 
    {
        return desiredDir == null || (seekDir != null && theUtil.lt0(seekDir.dot(desiredDir), 1E-6));
    }
    
}
