/*
 * Defines the profile property that stores an occupant's component restrictions. Its default is a
 * restrictions object with no listed components and every type set to ALL. It keeps one dependency
 * callback per restriction type, so when a listed component is replaced or deleted, the stored set
 * swaps or drops it.
 */
package merlin.data.egress.agents;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.gui.agents.CompRestrictionsEditor;

import thunderheadeng.dependencies.DepCallback;

public class OccProfile$CompRestrictionsProp
    extends ProfileProps.UnaryProp<OccProfile$CompRestrictions> {

    private static final long serialVersionUID = 1L;

    /**
     * Filled once in the constructor with exactly one callback per type; the EnumMap keeps them in
     * the enum's declaration order.
     */
    private final Map<OccProfile$CompRestrictions$Type, DepCallback<MerlinData, ICompElement, OccProfile$CompRestrictions, ?>> d_depCallbacks = new EnumMap<>(
        OccProfile$CompRestrictions$Type.class);

    public OccProfile$CompRestrictionsProp() {
        // The callbacks are built only after super returns, because newCallback needs this
        // property as a non-null argument.
        super(ProfileProps.Group.RESTRICTIONS, "OccProfile.RESTRICTED_COMPONENTS", null,
            OccProfile$CompRestrictions.class, new OccProfile$CompRestrictions(), true, Intl
                .intl("Component Restrictions"), Intl.intl("Controls which components the occupant is allowed to use."),
            (e, comp) -> comp.format(), comp -> comp,
            (data, z) -> new CompRestrictionsEditor(data, o1 -> false), null, null,
            Set.of(MerlinData.SCENARIO_MARKER));

        /* Generate dependencies */
        for (final OccProfile$CompRestrictions$Type type : OccProfile$CompRestrictions$Type
            .values())
            d_depCallbacks.put(type, OccProfile$CompRestrictions.newCallback(this, type));
    }

    @Override
    public Stream<DepCallback<MerlinData, ICompElement, OccProfile$CompRestrictions, ?>> streamDependencies() {
        // Returns the same callback instances on every call rather than building new ones.
        return d_depCallbacks.values().stream();
    }
}
