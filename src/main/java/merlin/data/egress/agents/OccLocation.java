/*
 * A placement point for an occupant: the point, its room, wall and filter flags, and the set of
 * agents overlapping it. The set is transient and is moved only through writeTopology and
 * readTopology. When the set is empty, the field holds an immutable empty set, and add swaps in a
 * mutable one. equals covers all five parts, while surrogateEquals compares the point alone.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class OccLocation implements Serializable, Cloneable, ISurrogate
{
    static final long serialVersionUID = 1L;

    @SkipDep
    public final IEgressOccupiable room;
    public final boolean overlapsWalls;
    public final boolean failsFilter;
    public final Point3d point;
    @SkipDep
    private transient Set<EgressAgent> d_overlappingOccs;

    public OccLocation(Point3d point)
    {
        // No room, no overlapping agents, and both flags false.
        this(null, Collections.EMPTY_LIST, false, false, point);
    }

    public OccLocation(IEgressOccupiable room, Collection<EgressAgent> overlappingOccs, boolean overlapsWalls, boolean failsFilter, Point3d point)
    {
        this.room = room;
        this.point = point;
        this.overlapsWalls = overlapsWalls;
        this.failsFilter = failsFilter;
        // Empty input shares the immutable empty set, so a caller adding to getOverlappingAgents()
        // directly at that point would get UnsupportedOperationException; add() avoids this.
        d_overlappingOccs = overlappingOccs.isEmpty() ? Collections.<EgressAgent> emptySet() : new LinkedIdentityHashSet<>(overlappingOccs);
    }

    @Override
    public Object clone()
    {
        try
        {
            OccLocation ret = (OccLocation) super.clone();
            // The set is copied so that add and remove on the clone leave the original untouched.
            // The room and point references stay shared.
            ret.d_overlappingOccs = new LinkedIdentityHashSet<>(d_overlappingOccs);
            return ret;
        }
        catch(CloneNotSupportedException ex)
        {
            // The class implements Cloneable, so super.clone() does not throw here.
            assert false;
            return null;
        }
    }

    @Override
    public int hashCode()
    {
        // The sum uses the same five parts that equals compares, which keeps hashing consistent
        // with equality.
        return point.hashCode() + d_overlappingOccs.hashCode() + theUtil.hashCode(overlapsWalls)
                + theUtil.hashCode(failsFilter) + Objects.hashCode(room);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == this)
        {
            return true;
        }
        if(!(obj instanceof OccLocation))
        {
            return false;
        }
        OccLocation that = (OccLocation) obj;
        return Objects.equals(that.room, this.room) && that.point.equals(this.point)
                && that.overlapsWalls == this.overlapsWalls
                && that.failsFilter == this.failsFilter
                && that.d_overlappingOccs.equals(this.d_overlappingOccs);
    }

    @Override
    public boolean surrogateEquals(Object that)
    {
        if(that == this)
        {
            return true;
        }
        // The classes must match exactly, and then only the points are compared; room, flags and
        // overlaps are ignored.
        if(that == null || !that.getClass().equals(getClass()))
        {
            return false;
        }
        return ((OccLocation) that).point.equals(this.point);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        ois.defaultReadObject();
        
        // d_overlappingOccs is transient, so start from a blank set:
        if(d_overlappingOccs == null)
        {
            d_overlappingOccs = Collections.<EgressAgent> emptySet();
        }
    }

    public void writeTopology(ObjectOutputStream os) throws IOException
    {
        // This must be read back by readTopology at the same place in the stream.
        os.writeObject(d_overlappingOccs);
    }

    public void readTopology(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        // Streams older than VER_0121 hold no entry here, so nothing is read and the set stays as
        // it was.
        if(MerlinOIS.isPrior(is, MerlinIO$Version.VER_0121))
        {
            return;
        }
        d_overlappingOccs = (Set<EgressAgent>) is.readObject();
    }

    public boolean isOverlappingAgents()
    {
        return !d_overlappingOccs.isEmpty();
    }

    public Set<EgressAgent> getOverlappingAgents()
    {
        // The live set is returned, not a copy, and it may be the immutable empty set.
        return d_overlappingOccs;
    }

    public boolean add(EgressAgent em)
    {
        if(d_overlappingOccs.isEmpty())
        {
            d_overlappingOccs = new LinkedIdentityHashSet<>();
        }
        return d_overlappingOccs.add(em);
    }

    public boolean remove(EgressAgent em)
    {
        // After the last removal the field returns to the shared empty set, so add's isEmpty test
        // will again create a mutable set.
        if(d_overlappingOccs.remove(em))
        {
            if(d_overlappingOccs.isEmpty())
            {
                d_overlappingOccs = Collections.emptySet();
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return point.toString();
    }
}
