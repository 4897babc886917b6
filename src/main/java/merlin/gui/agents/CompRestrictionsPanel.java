/*
 * Groups one CompRestriction row per restriction Type, created in enum order when the panel is
 * constructed. init pushes one restrictions value into every row, addToLayout adds every row to a
 * dialog panel, validateData requires every row to pass, and commit merges every row's output into
 * one new restrictions object. The rows are fixed at construction, so each of these operations
 * covers all types.
 */
package merlin.gui.agents;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile$CompRestrictions;
import merlin.data.egress.agents.OccProfile$CompRestrictions$CompRestrictionsInfo;
import merlin.data.egress.agents.OccProfile$CompRestrictions$Type;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.LinkedIdentityHashSet;

public class CompRestrictionsPanel {
    /**
     * Rows are kept in Type enum order, and layout, init, validation and commit all iterate in
     * that order.
     */
    private final List<CompRestrictionsPanel$CompRestriction<?>> d_allRestrictions =
        new ArrayList<>();

    public CompRestrictionsPanel(final MerlinData data,
                                 final Supplier<ICompElement> activeCompNF) {
        // The supplier is called on every check rather than once, so labels follow whichever
        // component is active at that moment.
        this(data,
             obj -> (ScenarioUtil.isLabelActiveOverride(data,
                                                        activeCompNF.get(),
                                                        obj)));
    }

    public CompRestrictionsPanel(final MerlinData data,
                                 final Function<Object,Boolean> isActiveOverride) {
        for(final OccProfile$CompRestrictions$Type t : OccProfile$CompRestrictions$Type.values()) {
            final CompRestrictionsPanel$CompRestriction<?> r =
                new CompRestrictionsPanel$CompRestriction<>(data,
                                      t,
                                      isActiveOverride);
            this.d_allRestrictions.add(r);
        }
        // Every mode combo box is given the largest preferred width among the rows so that the
        // columns line up; for example, widths of 120, 150 and 90 all become 150, while each box
        // keeps its own preferred height.
        final int compRestrictionsModeCBPrefWidth =
            this.d_allRestrictions.stream()
            .mapToInt(r -> (r.d_modeCB
                            .getPreferredSize().width))
            .max()
            .getAsInt();
        this.d_allRestrictions.stream()
            .forEach(r -> {
                    r.d_modeCB.setPreferredSize(new Dimension(compRestrictionsModeCBPrefWidth,
                                                              r.d_modeCB.getPreferredSize().height));
                });
    }

    public boolean validateData(final Component parent,
                                final boolean bestEffortOK,
                                final boolean showErrors) {
        // allMatch stops at the first row that fails, so later rows are neither validated nor
        // shown with errors.
        return(this.d_allRestrictions.stream()
               .allMatch(r -> (r.validateData(parent,
                                              bestEffortOK,
                                              showErrors))));
    }

    public void init(final OccProfile profile) {
        // Reads the restricted-components property from the profile and loads it into every row.
        init(profile.getProperty
             (OccProfile.PROP_RESTRICTED_COMPONENTS));
    }

    public void init(final OccProfile$CompRestrictions restrictions) {
        for(final CompRestrictionsPanel$CompRestriction<?> r : this.d_allRestrictions) {
            r.initCompRestrictions(restrictions);
        }
    }

    public OccProfile$CompRestrictions commit() {
        // All rows add their objects to this single set and their type info to the map keyed by
        // Type; the result is one combined restrictions object.
        final Set<IMerlinObj> objs =
            new LinkedIdentityHashSet<>();
        final Map<OccProfile$CompRestrictions$Type,OccProfile$CompRestrictions$CompRestrictionsInfo> types =
            new EnumMap<>(OccProfile$CompRestrictions$Type.class);
        for(final CompRestrictionsPanel$CompRestriction<?> r : this.d_allRestrictions) {
            r.commitRestrictions(objs,
                                 types);
        }
        return(new OccProfile$CompRestrictions(objs,
                                    types));
    }

    public void addToLayout(final guiPanel dlgPanel) {
        for(final CompRestrictionsPanel$CompRestriction<?> r : this.d_allRestrictions) {
            r.addToLayout(dlgPanel);
        }
    }
}
