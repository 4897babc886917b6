/*
 * Base for seek areas that holds an option bit mask fixed at construction. The urgency and
 * fill-rooms-on-detach answers read bits of that mask, and equality requires the exact same
 * runtime class plus an equal mask, which subclasses then extend with their own fields.
 */
package inferno.data2.seekarea;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

public abstract class ASeekArea implements ISeekArea, Serializable
{
    private static final long serialVersionUID = 1L;
    
    
    public static final int OPT_URGENT = 0x01;
    public static final int OPT_FILL_ROOMS_ON_DETACH = 0x02;
    private final int d_options;
    
    public ASeekArea (int options)
    {
        d_options = options;
    }
    
    
    @Override
    public boolean isEqual (ISeekArea o)
    {
        if (o == this) return true;
        if ((o == null) || (!o.getClass().equals(getClass()))) return false;
        ASeekArea m = (ASeekArea) o;
        return (m.d_options == d_options);
    }
    
    public boolean getOption (int mask)
    {
        // Every bit in mask must be set, so a combined mask of 0x03 is true only when options
        // holds both OPT_URGENT and OPT_FILL_ROOMS_ON_DETACH.
        return ((d_options & mask) == mask);
    }
    
    
    @Override
    public boolean shouldFillRoomOnDetach (KB kb, OccAgent agent)
    {
        return getOption(OPT_FILL_ROOMS_ON_DETACH);
    }
    
    @Override
    public boolean isUrgent (KB kb, OccAgent agent)
    {
        return getOption(OPT_URGENT);
    }
    
    
    
}
