/*
 * Profile property using one type on both sides: both conversions return their input unchanged,
 * and toOccValue ignores the profile and the bounds.
 */
package merlin.data.egress.agents;

public abstract interface IProfilePropUnary<T> extends IProfileProp<T, T>
{
    @Override
    default public T toProfileValue(T value)
    {
        return value;
    }
    
    @Override
    default public T toOccValue(OccProfile prof, T orig, long min, long max)
    {
        return orig;
    }
}
