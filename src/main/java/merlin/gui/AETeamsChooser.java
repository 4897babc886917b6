/*
 * Lets the user choose assisting evacuation teams from the given data's team collection, with no
 * team filtered out; setTeams and getTeams only pass the set through to the inherited setObjs and
 * getObjs.
 */
package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;

import thunderheadeng.util.Filters;

/**
 * A set chooser for assisting evacuation teams.
 */
public class AETeamsChooser extends SetChooser<AssistedEvacTeam> {

    private static final long serialVersionUID = 0x01L;

    public AETeamsChooser(MerlinData md) {
        super(md,
                Intl.intl("Assisting Teams"),
                Intl.intl("any"),
                0x05,
                md.assistedEvacTeams,
                AssistedEvacTeam.class,
                Filters.acceptAll());
    }

    public void setTeams(Set<AssistedEvacTeam> teams) {
        this.setObjs(teams);
    }

    /**
     * Returns whatever the inherited getObjs gives, unchanged.
     */
    public Set<AssistedEvacTeam> getTeams() {
        return getObjs();
    }
}
