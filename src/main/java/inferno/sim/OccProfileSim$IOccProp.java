/*
 * Contract for profile properties that can be written to an occupant and read back from it. Its
 * type checks are built on the Class returned by getType.
 */
package inferno.sim;

import inferno.data2.Occupant;

import java.util.EnumSet;
import java.util.Random;

import org.jscience.physics.units.Unit;

public interface OccProfileSim$IOccProp<T> {

    public String getName();

    public boolean canApply();

    public void apply(Occupant o, Random r, long st, T t, KB kb);

    public Object getValue(KB kb, Occupant o);

    public Unit getDisplayUnit();

    default public boolean testOption(OccProfileSim$PropOption opt) {
        return getOptions().contains(opt);
    }

    public EnumSet<OccProfileSim$PropOption> getOptions();

    /**
     * Tests whether c is a subtype of the property's type. The isAssignableTo of
     * OccProfileSim$Prop tests the reverse direction, and as a class method it takes precedence in
     * OccProp and its subclasses.
     */
    public default boolean isAssignableTo(Class<?> c) {
        return getType().isAssignableFrom(c);
    }

    public default boolean isInstance(Object o) {
        return o == null || getType().isInstance(o);
    }

    public default T cast(Object o) {
        return getType().cast(o);
    }

    public Class<T> getType();
}
