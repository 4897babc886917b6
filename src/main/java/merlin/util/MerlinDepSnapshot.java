package merlin.util;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import merlin.EntryPointFactory;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/** A {@link DepSnapshot} that matches Merlin's heirarchy structure. */
public class MerlinDepSnapshot extends DepSnapshot<MerlinData>
{
    /** Filter which accepts only the active scenario. */
    public static final Predicate<? super Scenario> ACTIVE_SCENARIO = Filters.rejectAll();

    /** Filter which accepts all scenarios. */
    public static final Predicate<? super Scenario> ALL_SCENARIOS = Filters.acceptAll();

    /** Create and initialize snapshot for all objects. */
    public MerlinDepSnapshot (final MerlinData data, final Predicate<? super Scenario> scenFilter)
    { this(data, scenFilter, Predicates.alwaysTrue()); }

    /**
     * Create and initialize snapshot for objects that pass the filter. For dependents, objects are
     * required to pass domain filters.
     */
    public MerlinDepSnapshot (final MerlinData data, final Predicate<? super Scenario> scenFilter, final Collection<?> filter)
    { this(data, scenFilter, accept(filter)); }

    /**
     * Create and initialize snapshot for objects that pass the filter. For dependents, objects are
     * required to pass domain filters.
     */
    public MerlinDepSnapshot (final MerlinData data, final Predicate<? super Scenario> scenFilter, final Predicate<Object> filter)
    { super(data, new Callback(data, (obj)->(!(obj instanceof Scenario) || scenFilter.test((Scenario)obj))), filter); }

    // //////////////////////////////////////////////////////////////////////////////////////////////

    record Callback (MerlinData d_data, Predicate<Object> childFilter) implements DepSnapshot.ICallback
    {
        @SuppressWarnings ("unchecked") @Override
        public Iterable<?> getChildren (final Object obj)
        {
            // Only IMerlinObj nodes have children here; anything else is a leaf. childFilter drops
            // Scenario children that fail the scenario filter and lets every other child through.
            if (obj instanceof IMerlinObj)
                return theUtil.filter(((IMerlinObj)obj).getChildren(), Object.class, childFilter);
            else
                return Collections.emptyList();
        }

        /** Returns true for a few special types which we don't want to allow dependents for. */
        @Override
        public boolean isSkippable (final Class<?> typ)
        {
            // isAssignableFrom also matches subclasses and implementers. Value and unit types are
            // leaves that never get dependents.
            if (UnitDouble.class.isAssignableFrom(typ))
                return true;
            if (Unit.class.isAssignableFrom(typ))
                return true;

            // Geometry objects, geometry nodes and element sources are excluded the same way.
            if (IGeom.class.isAssignableFrom(typ))
                return true;
            if (IGeomNode.class.isAssignableFrom(typ))
                return true;
            if (IElemSource.class.isAssignableFrom(typ))
                return true;

            if (IPropsSrc.class.isAssignableFrom(typ))
                return true;

            // Model and any AModelObj subtype are skipped too.
            if (Model.class.isAssignableFrom(typ))
                return true;
            if (AModelObj.class.isAssignableFrom(typ))
                return true;
            // Any type not matched above may have dependents.
            return false;
        }

        /** Returns true if we're not allowed to set objects of this type at random. */
        @SuppressWarnings ("unchecked")  @Override
        public boolean getDomainRequiresAtLeastOne (final Object obj)
        { return EntryPointFactory.get(obj).getDomainRequiredType(d_data, obj) != null; }
    }
}
