package inferno.data2;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Represents a component whose path has split intervals.
 * 
 */
public abstract class ASplitComponent<T> implements Serializable
{
    static final long               serialVersionUID = 1L;

    public final T                  comp;
    // start, end, start, end, ... the index to a valid path, starting with closed bound
    public final double[]           splits;
    /**
     * Snaps a gap position to the nearer gap bound, choosing the lower one on ties. In gap [4, 6],
     * s = 5 gives 4 and s = 5.5 gives 6.
     */
    static final ILocResolver       DEF_RESOLVER = new ILocResolver()
                                    {
                                        /**
                                         * {@inheritDoc}
                                         */
                                        @Override
                                        public double resolve(
                                                final ASplitComponent comp,
                                                final double lower,
                                                final double upper,
                                                final double s)
                                        {
                                            return (s - lower <= upper - s ? lower : upper);
                                        }
                                    };

    public ASplitComponent(
        final T comp,
        final double[] splits)
    {
        this.comp = comp;
        this.splits = splits;
    }

    public Point3d get(
        final double s)
    {
        return getDetailed(s).v2;
    }

    public abstract Pair<Integer, Point3d> getDetailed(
        double s);

    /**
     * Returns the position on the path for the given point.  Note that the returned value
     * may not fall within the bounds of the path.
     *
     * @param p
     * @return the position on the path
     */
    public double get(
        final Point3d p)
    {
       return getDetailed(p, -1).v2;
    }

    public abstract Pair<Integer, Double> getDetailed(
        final Point3d p,
        final int dontCheckTri);

    /**
     * Indicates that this component is traversable.
     * 
     * @return boolean
     */
    public boolean isTravellable()
    {
        return (splits.length > 0);
    }

    /**
     * Indicates whether the component is crossable
     * 
     * @param s
     *            the position on the path to check
     * @return true iff the position is crossable
     */
    public boolean isCrossable(
        final double s)
    {
        return isCrossable(s, 0);
    }

    /**
     * Indicates whether the component is crossable.
     * 
     * @param s
     *            the position on the path to check
     * @param epsilon
     *            the tolerance for equality
     * @return true iff the position is crossable
     */
    public boolean isCrossable(
        final double s,
        final double epsilon)
    {
        if (splits.length == 0)
        {
            return false;
        }
        // splits must be ascending and of even length for the binary searches to work. Bounds are
        // closed, so an exact hit on any bound counts as crossable.
        final int i = Arrays.binarySearch(splits, s);

        if (i >= 0)
        {
            return true;
        }

        // i2 is the insertion point. An odd insertion point falls between a start and its end, so
        // s is inside an interval. With splits [0, 2, 5, 8], s = 1 gives i2 = 1 (inside), and s =
        // 3 gives i2 = 2 (a gap).
        final int i2 = -1 - i;

        if (i2 % 2 != 0)
        {
            return true;
        }
        else if (epsilon == 0)
        {
            // With zero tolerance, a position in a gap or outside all intervals is never
            // crossable. Otherwise only the bounds next to s are checked.
            return false;
        }
        else if (i2 == 0)
        {
            return theUtil.eq(s, splits[0], epsilon);
        }
        else if (i2 == splits.length)
        {
            return theUtil.eq(s, splits[splits.length - 1], epsilon);
        }
        else
        {
            // s lies in the gap between splits[i2 - 1], an end, and splits[i2], the next start.
            return (theUtil.eq(s, splits[i2], epsilon) || theUtil.eq(s, splits[i2 - 1], epsilon));
        }
    }

    public abstract TriPoint findClosest(final TriPoint p0);

    /**
     * Returns the even index of the start of the interval that holds s or is nearest to it. It
     * needs at least one interval.
     */
    private int findSegment(
        final double s)
    {
        final int i = Arrays.binarySearch(splits, s);

        if (i >= 0)
        {
            // An exact hit on an end bound (odd index) maps to that interval's start.
            return (i % 2 == 0 ? i : i - 1);
        }
        else
        {
            final int i2 = -1 - i;
            if (i2 % 2 != 0)
            {
                return i2 - 1;
            }
            if (i2 == 0)
            {
                return 0;
            }
            else if (i2 == splits.length)
            {
                return splits.length - 2;
            }
            else
            {
                // In a gap the nearer interval wins, the earlier one on ties. With [0, 2, 5, 8], s
                // = 3 gives 0 and s = 4 gives 2.
                return (s - splits[i2 - 1] <= splits[i2] - s ? i2 - 2 : i2);
            }
        }
    }

    public Point3d[] findSegment(
        final Point3d p)
    {
        final Pair<Integer, Point3d>[] l = findSegmentDetailed(p, -1);

        return (l == null ? null : new Point3d[] {
            l[0].v2, l[1].v2
        });
    }

    /**
     * Returns the tri and point on path for the end points of the segment that is
     * closest to the given point.
     * 
     * @param p
     * @param dontCheckTri
     *            the id of a tri that doesn't need to be checked
     * @return the segment's end points, or null if the path has no valid positions
     */
    @SuppressWarnings("unchecked")
    public Pair<Integer, Point3d>[] findSegmentDetailed(
        final Point3d p,
        final int dontCheckTri)
    {
        if (splits.length == 0)
        {
            return null;
        }

        int i;
        // A single interval needs no projection of p onto the path.
        if (splits.length == 2)
        // path consists of only one segment
        {
            i = 0;
        }
        else
        {
            final double d = getDetailed(p, dontCheckTri).v2;

            i = findSegment(d);
        }
        // i is even and at most splits.length - 2, so i + 1 stays in range.
        return (new Pair[] {
            getDetailed(splits[i]), getDetailed(splits[i + 1])
        });
    }

    /**
     * Returns the point on the path that is closest to the given point.
     *
     * @param p
     *            the point to test
     * @return the closest point on the path specified
     */
    public Point3d findClosest(
        final Point3d p)
    {
        final Pair<Integer, Point3d> pair = findClosestDetailed(p, -1);

        return (pair == null ? null : pair.v2);
    }

    /**
     * Returns the tri and point on path that is closest to the given point.
     * 
     * @param p
     * @param dontCheckTri
     *            the id of a tri that doesn't need to be checked
     * @return the tri and closest point, or null if the path has no valid positions
     */
    public Pair<Integer, Point3d> findClosestDetailed(
        final Point3d p,
        final int dontCheckTri)
    {
        if (splits.length == 0)
        {
            return null;
        }

        final Pair<Integer, Double> ret = getDetailed(p, dontCheckTri);
        // s equals the projection when the projection already lies in a traversable interval.
        final double s = findClosest(ret.v2);

        if (s == ret.v2)
        {
            // Returns the point on the path at the projection, together with the tri from the
            // projection.
            return new Pair<Integer, Point3d>(ret.v1, get(s));
        }
        else if (Double.isNaN(s))
        {
            // A NaN projection passes through findClosest unchanged and ends here.
            return null;
        }
        else
        {
            return getDetailed(s);
        }
    }

    /**
     * Returns the closest valid position on this path for given position.
     * 
     * @param s
     *            the position to resolve
     * @return the closest valid position or NaN if the path has no valid positions.
     */
    public double findClosest(
        final double s)
    {
        return findClosest(s, inferno.data2.ASplitComponent.<T>defLocResolver());
    }

    /**
     * Returns the closest valid position on this path for given position.
     *
     * @param s
     *            the position to resolve
     * @param resolver
     *            resolves positions that fall between two valid intervals
     * @return the closest valid position or NaN if the path has no valid positions.
     */
    public double findClosest(
        final double s,
        final ILocResolver<T> resolver)
    {
        double ret;
        if (splits.length == 0)
        {
            ret = Double.NaN;
        }
        else if (splits.length == 2)
        {
            // With a single interval the position is clamped to it, and the resolver is never
            // used.
            if (s < splits[0])
            {
                ret = splits[0];
            }
            else if (s > splits[1])
            {
                ret = splits[1];
            }
            else
            {
                ret = s;
            }
        }
        else
        {
            final int i;
            final int i2;
            i = Arrays.binarySearch(splits, s);

            if (i >= 0)
            {
                // A position on a bound or inside an interval is already valid.
                ret = s;
            }
            else if ((i2 = -1 - i) % 2 != 0)
            {
                ret = s;
            }
            else
            {
                if (i2 == 0)
                {
                    ret = splits[0];
                }
                else if (i2 == splits.length)
                {
                    ret = splits[splits.length - 1];
                }
                else
                {
                    // Only positions in a gap between two intervals reach the resolver.
                    ret = resolver.resolve(this, splits[i2 - 1], splits[i2], s);
                }
            }
        }
        return ret;
    }

    public static <T1> ILocResolver<T1> defLocResolver()
    {
        // One shared resolver serves every T. It never reads comp, and the cast is erased at
        // runtime.
        return (ILocResolver<T1>) DEF_RESOLVER;
    }

    public interface ILocResolver<T>
    {
        /**
         * Resolves the given invalid path position. This is called when the pos falls
         * in a gap between two traversable intervals in comp.splits.
         *
         * @param comp
         *            the component and its split points
         * @param startS
         *            the start bound of the gap
         * @param endS
         *            the end bound of the gap
         * @param s
         *            the position to snap
         * @return the snapped result
         */
        public double resolve(
            ASplitComponent<T> comp,
            double startS,
            double endS,
            double s);
    }
}
